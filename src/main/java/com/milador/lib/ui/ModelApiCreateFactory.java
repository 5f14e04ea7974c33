/*
 * Callback that receives each ModelApi right after a builder assembles it.
 */
package com.milador.lib.ui;

public interface ModelApiCreateFactory {
    ModelApi onCreate(ModelApi api);
}
