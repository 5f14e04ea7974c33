/*
 * Carries one sync outcome across a Parcel. writeToParcel and the Parcel constructor must keep the
 * same field order: taskId, success, errorCode, errorMessage. CREATOR is what Android uses to
 * rebuild the object on the receiving side.
 */
package com.milador.lib.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of one sync task, sent with the SYNCHRONIZER_DONE broadcast (extra
 * "data_sync_result") and handed to the task's finishing listener.
 */
public class DataSyncResult implements Parcelable {

	private int taskId;
	private boolean success;
	private int errorCode;
	private String errorMessage;

	public DataSyncResult() {
	}

	protected DataSyncResult(Parcel in) {
		taskId = in.readInt();
		// success travels as a single byte: true is written as 1, and any non-zero byte reads back
		// as true.
		success = in.readByte() != 0;
		errorCode = in.readInt();
		// readString returns null when a null errorMessage was written.
		errorMessage = in.readString();
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(taskId);
		dest.writeByte((byte) (success ? 1 : 0));
		dest.writeInt(errorCode);
		dest.writeString(errorMessage);
	}

	public static final Creator<DataSyncResult> CREATOR = new Creator<DataSyncResult>() {
		@Override
		public DataSyncResult createFromParcel(Parcel in) {
			return new DataSyncResult(in);
		}

		@Override
		public DataSyncResult[] newArray(int size) {
			return new DataSyncResult[size];
		}
	};

	@Override
	public String toString() {
		// errorMessage is left out of this text.
		return "DataSyncResult{taskId=" + taskId + ", success=" + success + ", errorCode=" + errorCode + "}";
	}
}
