/*
 * Public fields for one reply: result and error text, the repeat and retry-after-sleep flags,
 * connection counts, and per-action data in ResponseData, such as seen_back flags keyed by string.
 */
package Syncronization.Pushers.Json;

import java.util.HashMap;

public class JsonResponse implements JsonClass {

    /**
     * Inner (non-static) class, so each instance needs an enclosing JsonResponse.
     */
    public class ResponseDataType implements JsonClass {
        public boolean is_processed;
        public String trial;
        public String[] custom_folders;
        public String[] delete_back;
        public HashMap<String, Boolean> seen_back;
    }

    public String[] Exception;
    public String Result = null;
    public boolean Repeat;
    public boolean RepeatAfterSleep;
    public String Error;
    public int[] Connections;
    public ResponseDataType ResponseData;
}
