/*
 * Base for parsed server responses: holds a result string and a numeric data-save time, each with
 * a plain getter and setter.
 */
package kr.co.mk.mbntv.data;

public abstract class BaseResponseData {

    private String RESULT;
    private long dataSaveTime;

    public String getResult() {
        return RESULT;
    }

    public void setResult(String result) {
        this.RESULT = result;
    }

    public long getDataSaveTime() {
        return dataSaveTime;
    }

    public void setDataSaveTime(long dataSaveTime) {
        this.dataSaveTime = dataSaveTime;
    }
}
