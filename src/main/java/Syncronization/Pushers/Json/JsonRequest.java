/*
 * Builds a request payload whose public fields hold the values sent with one action. The main
 * constructor stamps it with Settings.createStampWithHash() and stores the user, the password and
 * the action. It maps each folder name through PushOneFileToGoogle.folderPath and records the
 * current thread's id as a string. The second constructor reads the user and password from
 * Settings. Fields such as sess_id, messageID, idx_folders and seen are left at their defaults by
 * both constructors.
 */
package Syncronization.Pushers.Json;

import Syncronization.Pushers.PushOneFileToGoogle;
import Syncronization.Settings;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class JsonRequest implements JsonClass {
    
    public static enum JsonAction implements JsonClass {Credentials, Folders, CreateFolder, Seen, Delete, DeleteBack, SeenBack, Append, CheckTrial, Bye}

    public String sess_id;
    public String usr;
    public String pwd;
    public JsonAction action;
    public String[] msg_folders;
    public String[] messageID;
    public String[] idx_folders;
    public boolean[] seen;
    public String PostedDate;
    public String thread_id;
    public String[] AweSyncDate;

    public JsonRequest(Settings settings, String userID, String mailPassword, JsonAction action, String[] folders) {
        this.AweSyncDate = Settings.createStampWithHash();
        this.usr = userID;
        this.pwd = mailPassword;
        this.action = action;
        this.msg_folders = JsonRequest.convertFolderNameFromLotusToImap(folders, settings);
        this.thread_id = String.valueOf(Thread.currentThread().getId());
    }

    public JsonRequest(Settings settings, JsonAction action, String[] folders) throws IOException, GeneralSecurityException {
        this(settings, settings.getImapUser(), settings.getImapPassword(), action, folders);
    }

    /**
     * Returns null for null input; otherwise returns a new array of the same length with each name
     * mapped in order, so index i of the result matches index i of the input.
     */
    public static String[] convertFolderNameFromLotusToImap(String[] folders, Settings settings) {
        if (folders == null) return null;
        String[] result = new String[folders.length];
        for (int i=0; i<folders.length; i++)
            result[i] = PushOneFileToGoogle.folderPath(folders[i], settings);
        return result;
    }
}
