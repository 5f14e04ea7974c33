/*
 * Describes a grid adapter's column count and whether and how items move.
 */
package com.milador.musicplayalong.dynamicgrid;

public interface DynamicGridAdapterInterface {
	 int getColumnCount();
	 
	 boolean canReorder(int pos);

	 void reorderItems(int originalPosition, int newPosition);
}
