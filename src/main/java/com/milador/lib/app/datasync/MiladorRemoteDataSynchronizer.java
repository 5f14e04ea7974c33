package com.milador.lib.app.datasync;

/**
 * Adds no members. It only marks a MiladorDataSynchronizer as a separate kind.
 */
public interface MiladorRemoteDataSynchronizer extends MiladorDataSynchronizer {

}
