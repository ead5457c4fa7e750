/*
 * Reads the result code from the first _DATA entry, returning 0 when the list is null or empty.
 */
package kr.co.mk.mbntv.data;

import java.util.ArrayList;

public class PushRegistResult extends BaseResponseData {

    public static class RegistResult {
        public int RESULT;
    }

    private ArrayList<RegistResult> _DATA;

    public int getResultCode() {
        if (_DATA != null && !_DATA.isEmpty()) {
            return _DATA.get(0).RESULT;
        }
        return 0;
    }
}
