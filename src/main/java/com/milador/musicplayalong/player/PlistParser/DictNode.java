/*
 * Base for plist dict nodes that pair each key element with the value after it. A key's text is
 * pushed on a stack when the key ends, and a following string or integer element pops the newest
 * key. When that value ends, key and value go to onStringKeyValue or onIntegerKeyValue for
 * subclasses to use. Other value tags get no node here; subclasses that accept them pop the key
 * themselves.
 */
package com.milador.musicplayalong.player.PlistParser;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Stack;

public class DictNode extends Node {
    /**
     * A key that no value uses stays here: for key a, a true element, key b, then a string, the
     * string pops b and a is left below.
     */
    private Stack<String> childKeyStack = new Stack<>();

    protected String popKey() {
        return childKeyStack.isEmpty() ? null : childKeyStack.pop();
    }

    @Override
    protected Node createChildNode(@NonNull String localName) {
        switch (localName) {
            case Constants.TAG_KEY:
                return new KeyNode();
            case Constants.TAG_STRING:
            {
                // A null or empty key gives no node, so the value is skipped and no hook runs.
                String key = popKey();
                if(!TextUtils.isEmpty(key)) {
                    return new StringNode(key);
                }
            }
            break;
            case Constants.TAG_INTEGER:
            {
                String key = popKey();
                if(!TextUtils.isEmpty(key)) {
                    return new IntegerNode(key);
                }
            }
            break;
        }

        return null;
    }

    @Override
    protected void onElementEnd(String localName, Node childNode) {
        super.onElementEnd(localName, childNode);

        if(childNode instanceof KeyNode) {
            childKeyStack.push((String) childNode.getData());
        }

        if(childNode instanceof IntegerNode) {
            Object data = childNode.getData();
            if(data != null && data instanceof Integer && ((IntegerNode) childNode).getKey() != null) {
                // A failing hook, such as a number parse error in a subclass, is printed and
                // skipped so later entries still parse.
                try {
                    onIntegerKeyValue(((IntegerNode) childNode).getKey(), (Integer) data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(childNode instanceof StringNode) {
            Object data = childNode.getData();
            if(data != null && data instanceof String && ((StringNode) childNode).getKey() != null) {
                try {
                    onStringKeyValue(((StringNode) childNode).getKey(), (String) data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected boolean onIntegerKeyValue(String key, int data) {
        return false;
    }

    protected boolean onStringKeyValue(String key, String data) {
        return false;
    }
}
