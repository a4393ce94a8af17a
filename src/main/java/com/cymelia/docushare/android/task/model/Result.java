package com.cymelia.docushare.android.task.model;

/**
 * Outcome of a task: the produced data on success, or the exception that ended it on failure.
 */
public class Result<T> {
    
    public final boolean success;
    
    /**
     * Null when the task failed.
     */
    public final T data;
    
    /**
     * Null when the task succeeded.
     */
    public final Exception error;
    
    
    private Result(boolean success, T data, Exception error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }
    
    
    public static <T> Result<T> success(T data) {
        return new Result<T>(true, data, null);
    }
    
    
    public static <T> Result<T> fail(Exception error) {
        return new Result<T>(false, null, error);
    }
    
    
    @Override
    public String toString() {
        return "Result [success=" + success + ", data=" + data + ", error=" + error + "]";
    }
}
