/*
 * Stores SDK state in the app's private storage under the name sdk_local, using two layouts.
 * loadFile and saveFile share the first: a 4-byte big-endian game ID followed by the user list as
 * JSON text. save and loadCfg share the second: the game ID split into two 16-bit chars and
 * written as UTF-8 to a path made of the files-dir path plus the name. loadCfg compares that ID
 * with SDK.getGameID() before it reads further. saveShared and loadShared use SharedPreferences
 * under the same name, and the two helpers at the end convert between an int and four big-endian
 * bytes.
 */
package com.brinofen.msdk.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK sharedPreferences file util.
 *
 */
public class LocalConfig {

    private static JSONObject mJsonData = null;
    /**
     * This name is used both as the private file name and as the SharedPreferences name.
     */
    private static final String m_CfgFile = "sdk_local";

    /**
     * Returns true only when the file opens and the text after the 4-byte game ID parses as a JSON
     * object. Any I/O or JSON error is caught and gives false.
     */
    public static boolean loadFile(Context ctx) {
        boolean result = false;
        if (ctx == null) return false;

        try {
            FileInputStream inStream = ctx.openFileInput(m_CfgFile);
            if (inStream != null) {
                inStream.available();
                // ByteBuffer is big-endian by default, matching the putInt in saveFile, so the
                // bytes 00 00 30 39 give 12345.
                ByteBuffer bb = ByteBuffer.allocate(4);
                byte tmp[] = new byte[4];
                inStream.read(tmp);
                bb.put(tmp);
                bb.flip();

                int gameID = bb.getInt();

                inStream.available();
                byte[] buffer = new byte[1024];
                int hasRead = 0;
                StringBuilder sb = new StringBuilder();

                // Each chunk is turned into a String on its own, using the platform charset.
                while ((hasRead = inStream.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, hasRead));
                }
                inStream.available();
                inStream.close();
                new JSONObject(sb.toString());

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean saveFile(Context ctx) {
        boolean result = false;
        if (ctx == null) return result;

        try {
            // MODE_PRIVATE output replaces any earlier contents, so each save rewrites the whole
            // file.
            FileOutputStream outStream = ctx.openFileOutput(m_CfgFile, Context.MODE_PRIVATE);
            if (outStream == null) return result;

            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(SDK.getGameID());
            outStream.write(bb.array());

            // The user list is wrapped in a JSONObject and written as JSON text straight after the
            // 4-byte ID.
            JSONObject jsonObject = new JSONObject(SDK.getUserList());

            outStream.write(jsonObject.toString().getBytes());
            outStream.flush();
            outStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    private static boolean saveShared(Context ctx) {
        boolean result = false;
        if (ctx == null) return result;
        SharedPreferences pref;
        try {
            pref = ctx.getSharedPreferences(m_CfgFile, Context.MODE_PRIVATE);
            if (pref == null) return result;

            SharedPreferences.Editor editor = pref.edit();

            editor.putString("name", "SampleUser");
            editor.putInt("id", 9527);
            editor.putBoolean(SDK.getString(R.string.plugin_ismarried), false);
            // commit writes the values synchronously before returning.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    private static boolean loadShared(Context ctx) {
        boolean result = false;
        SharedPreferences pref;
        if (ctx == null) return result;

        try {
            pref = ctx.getSharedPreferences(m_CfgFile, Context.MODE_PRIVATE);

            boolean contain = pref.contains("abc");

            // The key abc is read with a default of 0 when it is absent.
            int i = pref.getInt("abc", 0);

            Map<String, ?> bd = pref.getAll();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 加载配置信息
     */
    public static boolean loadCfg(Context ctx) {
        boolean result = false;
        StringBuffer sb = new StringBuffer();
        FileInputStream fin;
        InputStreamReader isr;
        Reader reader;

        try {
            FileInputStream inStream = ctx.openFileInput(m_CfgFile);
            FileChannel fc = inStream.getChannel();
            int availCount = inStream.available();
            byte []test = new byte[inStream.available()];
            int count = inStream.read(test);
            inStream.close();
            String s = test.toString();
            byte[] conent = m_CfgFile.getBytes();

            // This path joins the files-dir path and the name with the same expression save()
            // uses, so it reads the file save() writes.
            File f = new File(ctx.getFilesDir().getPath() + m_CfgFile);

            fin = new FileInputStream(f);
            isr = new InputStreamReader(fin, "UTF-8");
            reader = new BufferedReader(isr);

            // the game ID is stored as two UTF-8 chars (low 16 bits first)
            int gid;
            char []bGid = new char[2];
            reader.read(bGid);

            // Worked example: game ID 0x12345 is saved as char 0x2345 followed by char 0x0001, and
            // 0x2345 | (0x0001 << 16) rebuilds 0x12345.
            gid = (bGid[0] | (bGid[1] << 16));

            // A file written for a different game ID is rejected with false before anything more
            // is read.
            if (gid != SDK.getGameID()) {
                reader.close();
                return false;
            }

            SharedPreferences pref;

            // Mode 0 is MODE_PRIVATE, and this uses a separate preference file named data.
            SharedPreferences.Editor editor = ctx.getSharedPreferences("data", 0).edit();

            editor.putString("name", "SampleUser");
            editor.putInt("id", 9527);
            editor.putBoolean(SDK.getString(R.string.plugin_ismarried), false);
            editor.commit();

            pref = ctx.getSharedPreferences("data", 0);

            int i = pref.getInt("abc", 0);

            ContentResolver cr = ctx.getContentResolver();

            SQLiteDatabase db = ctx.openOrCreateDatabase("test_db.db", 0, null);
            db.close();

            SQLiteOpenHelper sh = new SQLiteOpenHelper(ctx, "abc", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {

                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

                }
            };

            long len = fin.getChannel().size();

            // The buffer is sized from the file's byte length, which is at least the number of
            // chars still unread. Any chars the single read does not take are appended to sb by
            // the loop below.
            char[] data = new char[(int) len];

            reader.read(data);
            int ch = 0;
            while ((ch = reader.read()) > -1) {
                sb.append((char) ch);
            }
            reader.close();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void save(Context ctx) {
        FileOutputStream fos;
        OutputStreamWriter osr;
        Writer writer;
        try {
            File f = new File(ctx.getFilesDir().getPath() + m_CfgFile);
            fos = new FileOutputStream(f);

            osr = new OutputStreamWriter(fos, "UTF-8");
            writer = osr;

            char[] cGID = new char[2];
            // The ID is split into its low and high 16 bits. Each char is encoded as UTF-8, so a
            // value above 0x7F takes more than one byte in the file.
            cGID[0] = (char) (SDK.getGameID() & 0xFFFF);
            cGID[1] = (char) ((SDK.getGameID() >> 16) & 0xFFFF);

            writer.write(cGID);

            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the low 8 bits of the first four chars, the first being the most significant, so
     * {1,2,3,4} gives 0x01020304. An array with fewer than four elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int charArrayToInt(char[] chars) {
        return   chars[3] & 0xFF   |
                (chars[2] & 0xFF) << 8   |
                (chars[1] & 0xFF) << 16  |
                (chars[0] & 0xFF) << 24;
    }

    /**
     * Splits n into four bytes, most significant first, the same order ByteBuffer.putInt uses in
     * saveFile. For example, 0x01020304 gives {1,2,3,4}.
     */
    public static byte[] intToCharArray(int n) {
        return new byte[] {
                (byte) ((n >> 24) & 0xFF),
                (byte) ((n >> 16) & 0xFF),
                (byte) ((n >> 8)  & 0xFF),
                (byte) (n & 0xFF)
        };
    }
}
