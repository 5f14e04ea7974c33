/*
 * Runs Robolectric tests with a class instrumentor of its own, bound in through the runner's
 * injector. createClassLoaderConfig adds the two player classes to the instrumented set, so
 * Robolectric's loader passes them to that instrumentor. The instrumentor gives classes outside
 * com.milador. Robolectric's usual treatment. Any com.milador. class that reaches it gets only the
 * ByteBuffer rewrite.
 */
package com.milador.musicplayalong.player;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests that play sound with the device's direct buffers. On Android a direct ByteBuffer
 * has a backing array (array() works on it); on the JVM it has none and array() throws, and
 * MixerDecoder and AudioTrackMediaOutput read the arrays of the direct buffers they allocate.
 * This runner loads those two classes with ByteBuffer.allocate in place of allocateDirect (an
 * array-backed buffer, as on the device) and leaves them otherwise as they are: Robolectric does
 * not instrument them (their native methods stay native, their System.loadLibrary runs).
 */
public class DeviceBuffersRunner extends RobolectricTestRunner {
    /**
     * Binary names of the classes that must go through DirectBuffersWithArrays.
     */
    private static final String[] CLASSES = {
            "com.milador.musicplayalong.player.MixerDecoder",
            "com.milador.musicplayalong.player.AudioTrackMediaOutput"
    };

    public DeviceBuffersRunner(Class<?> testClass) throws InitializationError {
        // Binds DirectBuffersWithArrays in place of the default ClassInstrumentor for this runner.
        super(testClass, defaultInjector().bind(ClassInstrumentor.class, DirectBuffersWithArrays.class).build());
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration and only adds the classes.
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String name : CLASSES) {
            builder.addInstrumentedClass(name);
        }
        return builder.build();
    }

    public static class DirectBuffersWithArrays extends ClassInstrumentor {
        @Override
        public byte[] instrument(ClassDetails details, InstrumentationConfiguration config, ClassNodeProvider provider) {
            // Classes outside com.milador. keep Robolectric's usual instrumentation.
            if (!details.getName().startsWith("com.milador.")) {
                return super.instrument(details, config, provider);
            }
            ClassReader reader = new ClassReader(details.getClassBytes());
            // With the reader passed in and flags 0, the writer copies the constant pool and does
            // not recompute frames or stack sizes. This holds because allocate and allocateDirect
            // share the descriptor (I)Ljava/nio/ByteBuffer;.
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                            boolean direct = "java/nio/ByteBuffer".equals(owner) && "allocateDirect".equals(method);
                            // Only the method name changes; the opcode, owner and descriptor stay
                            // as they were.
                            super.visitMethodInsn(opcode, owner, direct ? "allocate" : method, desc, isInterface);
                        }
                    };
                }
            }, 0);
            // The rewritten bytes are what the class loader defines.
            return writer.toByteArray();
        }
    }
}
