/*
 * Sends each channel method to a Robolectric-built MainActivity through Start.call, then checks
 * the reply, the activity it started and the rows it left in the voice database. setUp gives every
 * test a fresh temporary folder as external storage, a cleared database singleton and a new
 * activity. Tests then lay voice files out under that folder where the scans look for them, and
 * read tables back with rows, which joins each row's columns with |.
 */
package com.priribex.yuyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;

import com.priribex.yuyin.util.Mp3Utils;
import com.priribex.yuyin.util.SQLiteDB;
import com.priribex.yuyin.wm.TestWM;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each job, called on the base channel as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A 32-character folder name; the WeChat scan test shows that a folder named short gives no
     * user.
     */
    private static final String WECHAT_USER = "0123456789abcdef0123456789abcdef";
    private static final String VOICE2 = "tencent/MicroMsg/" + WECHAT_USER + "/voice2/";
    /**
     * The folder 12345 is what the QQ tests expect back as the user name.
     */
    private static final String QQ_PTT = "Android/data/com.tencent.mobileqq/Tencent/MobileQQ/12345/ptt/";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File sdcard;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The singleton would keep the previous test's closed database.
        Field instance = SQLiteDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdcard = temp.getRoot();
        // Set before the activity is built, so that its scans, the out_mp3 folder and any WeChat
        // folders seeded when the database is created all lie in the temporary folder.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        // A timeout gives Start.NO_REPLY rather than null, so assertNull holds only for a real
        // null reply.
        return Start.call(activity, method, arguments, 30000);
    }

    private File file(String path, byte[] data) throws IOException {
        File file = new File(sdcard, path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    private byte[] silk() throws IOException {
        return getClass().getResourceAsStream("/voice.slk").readAllBytes();
    }

    /** An AMR-NB file of 50 silent 12.2k frames, one second. */
    private byte[] amr() {
        // A 6-byte header plus 50 frames of 32 bytes makes 1606 bytes. The loop writes each
        // frame's first byte at offsets 6, 38, ... 1574 and leaves the rest zero.
        byte[] data = new byte[6 + 50 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
        for (int i = 6; i < data.length; i += 32) {
            data[i] = 0x3C;
        }
        return data;
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = SQLiteDB.getInstance(activity).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // SQL NULL comes back as null, which String.join writes as the text null.
                    // Numbers come back as their text, so a count of 2 reads as 2.
                    row.add(cursor.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    public void getImeiRepliesTheDeviceIdOnlyWithPermission() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("867530900000001");
        // The device id is already set, but without READ_PHONE_STATE the reply is null.
        assertNull(call("getIMEI", null));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("867530900000001", call("getIMEI", null));
    }

    @Test
    public void toQQCustomerOpensTheChatLink() throws Exception {
        call("toQQCustomer", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789", intent.getDataString());
    }

    /**
     * Checks the editor's launch as MainActivity makes it: request code 23, the given path, and
     * the paint colour and size passed in; the final 0 is the float tolerance.
     */
    private void assertOpensDoodle(ShadowActivity opener, String path) {
        ShadowActivity.IntentForResult started = opener.getNextStartedActivityForResult();
        assertEquals(23, started.requestCode);
        assertEquals(DoodleActivity.class.getName(), started.intent.getComponent().getClassName());
        DoodleParams params = (DoodleParams) started.intent.getSerializableExtra(DoodleActivity.KEY_PARAMS);
        assertEquals(path, params.mImagePath);
        assertEquals(0xFFFF0000, params.mPaintColor);
        assertEquals(6, params.mPaintUnitSize, 0);
    }

    @Test
    public void androidWmOpensOneImageInTheDoodleEditor() throws Exception {
        // A single path opens the editor directly; the next test shows that two paths go through
        // TestWM instead.
        call("androidWm", Map.of("imgList", new ArrayList<>(List.of("/a.png"))));
        assertOpensDoodle(shadowOf(activity), "/a.png");
    }

    @Test
    public void androidWmShowsSeveralImagesInTestWM() throws Exception {
        call("androidWm", Map.of("imgList", new ArrayList<>(List.of("/a.png", "/b.png"))));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestWM.class.getName(), intent.getComponent().getClassName());
        TestWM testWM = Robolectric.buildActivity(TestWM.class, intent).setup().get();
        // The content root holds the ScrollView, whose only child is TestWM's column, so child 1
        // is the image of /b.png.
        ViewGroup list = (ViewGroup) ((ViewGroup) testWM.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // The click starts the editor from TestWM, so TestWM's own shadow holds the request.
        assertOpensDoodle(shadowOf(testWM), "/b.png");
    }

    @Test
    public void initWechatStoresTheVoiceFilesOfLongNamedUsers() throws Exception {
        // x.amr is still found although it sits two folders deep under voice2. z.txt is skipped,
        // and the folder named short yields neither a user nor rows.
        file(VOICE2 + "ab/cd/x.amr", amr());
        file(VOICE2 + "y.slk", silk());
        file(VOICE2 + "z.txt", new byte[1]);
        file("tencent/MicroMsg/short/voice2/q.amr", amr());
        // A second MicroMsg folder holding only an image folder still gives a user row, with count
        // 0.
        new File(sdcard, "Android/data/com.tencent.mm/MicroMsg/" + WECHAT_USER + "_2/image2").mkdirs();
        // An existing mp3 in out_mp3 under external storage is taken as x.amr's converted file.
        // y.slk has none, so its mp3_path stays null.
        String mp3 = file("out_mp3/x.amr.mp3", new byte[1]).getPath();
        assertEquals(true, call("Init_Wechat_Use_Radio", null));
        assertEquals(List.of("wechat|" + WECHAT_USER + "|2", "wechat|" + WECHAT_USER + "_2|0"),
                rows("SELECT app, name, count FROM user ORDER BY name"));
        assertEquals(List.of("x.amr|" + WECHAT_USER + "|" + mp3, "y.slk|" + WECHAT_USER + "|null"),
                rows("SELECT name, user, mp3_path FROM radio ORDER BY name"));
    }

    @Test
    public void initQQStoresDatedAndLooseVoiceFiles() throws Exception {
        file(QQ_PTT + "202601/01/a.slk", silk());
        // The expectations below show that b.amr in the dated folder gets no row, the abc folder
        // gives no user, and the count of 2 matches the two stored .slk files.
        file(QQ_PTT + "202601/01/b.amr", amr());
        // It lies straight in ptt, outside 202601/01, so its row has loose 1.
        file(QQ_PTT + "loose.slk", silk());
        String mp3 = file("out_mp3/a.slk.mp3", new byte[1]).getPath();
        file("Android/data/com.tencent.mobileqq/Tencent/MobileQQ/abc/ptt/202601/01/c.slk", silk());
        assertEquals(true, call("Init_QQ_Use_Radio", null));
        assertEquals(List.of("qq|12345|2"), rows("SELECT app, name, count FROM user"));
        assertEquals(List.of("a.slk|12345|0|" + mp3, "loose.slk|12345|1|null"),
                rows("SELECT name, user, loose, mp3_path FROM radio ORDER BY name"));
    }

    @Test
    public void initWechatWorkStoresFilesNamedLikeTheirFolder() throws Exception {
        String sub = "tencent/WeixinWork/filecache/678/dir/sub/";
        // Only a file named like its own folder, sub/sub, is stored; sub/other and dir/other are
        // not, and 678 becomes the user.
        file(sub + "sub", silk());
        file(sub + "other", silk());
        file("tencent/WeixinWork/filecache/678/dir/other", silk());
        assertEquals(true, call("Init_Wechat_Work_Use_Radio", null));
        assertEquals(List.of("wechat_work|678|1"), rows("SELECT app, name, count FROM user"));
        assertEquals(List.of("sub|678"), rows("SELECT name, user FROM radio"));
    }

    @Test
    public void rescanReplacesOnlyItsAppsRowsAndKeepsConvertedMp3s() throws Exception {
        // Silk data under an .amr name still converts, because the stub converter reads the file's
        // head, not its name.
        File voice = file(VOICE2 + "a.amr", silk());
        File gone = file(VOICE2 + "b.amr", silk());
        file(QQ_PTT + "202601/01/a.slk", silk());
        call("Init_Wechat_Use_Radio", null);
        call("Init_QQ_Use_Radio", null);
        call("silk_to_mp3", Map.of("original_file_path", voice.getPath()));
        // Removing b.amr before the rescan checks that WeChat's old rows are dropped rather than
        // kept beside the new ones.
        gone.delete();
        call("Init_Wechat_Use_Radio", null);
        String mp3 = sdcard + "/out_mp3/a.amr.mp3";
        // ORDER BY app DESC puts wechat before qq. The QQ row, untouched by the WeChat rescan,
        // keeps its null mp3_path, while a.amr picks its mp3 up again from out_mp3 and WeChat's
        // count falls to 1.
        assertEquals(List.of("wechat|a.amr|" + mp3, "qq|a.slk|null"), rows("SELECT app, name, mp3_path FROM radio ORDER BY app DESC"));
        assertEquals(List.of("wechat|1", "qq|1"), rows("SELECT app, count FROM user ORDER BY app DESC"));
    }

    @Test
    public void silkToMp3ConvertsAStoredSilkFileAndRecordsIt() throws Exception {
        File voice = file(VOICE2 + "a.amr", silk());
        call("Init_Wechat_Use_Radio", null);
        String mp3 = sdcard + "/out_mp3/a.amr.mp3";
        assertEquals(mp3, call("silk_to_mp3", Map.of("original_file_path", voice.getPath())));
        long length = Mp3Utils.getAudioTime(mp3);
        // The length falls between half a second and one second, and the second column stores the
        // text 1 for it.
        assertTrue(length > 500 && length < 1000);
        assertEquals(List.of(mp3 + "|1"), rows("SELECT mp3_path, second FROM radio"));
    }

    @Test
    public void silkToMp3ConvertsAListOfAmrAndSilkFiles() throws Exception {
        file("x.amr", amr());
        file("y.slk", silk());
        // Several files come as one string separated by a comma and a space. The missing none.amr
        // doesn't turn the reply false, and both real files are converted.
        assertEquals(true, call("silk_to_mp3", Map.of("original_file_paths", sdcard + "/none.amr, " + sdcard + "/x.amr, " + sdcard + "/y.slk")));
        assertTrue(new File(sdcard, "out_mp3/x.amr.mp3").exists());
        assertTrue(new File(sdcard, "out_mp3/y.slk.mp3").exists());
    }

    @Test
    public void silkToMp3RepliesNullForAMissingFileOrOneThatIsNotAudio() throws Exception {
        assertNull(call("silk_to_mp3", Map.of("original_file_path", sdcard + "/none.amr")));
        File text = file("note.amr", "not audio".getBytes());
        // Text under an .amr name fails conversion, so the reply is null, as it is for a missing
        // file.
        assertNull(call("silk_to_mp3", Map.of("original_file_path", text.getPath())));
    }

    @Test
    public void mergeMp3JoinsThePartsAndRecordsTheResult() throws Exception {
        file("x.amr", amr());
        file("y.slk", silk());
        call("silk_to_mp3", Map.of("original_file_paths", sdcard + "/x.amr, " + sdcard + "/y.slk"));
        String x = sdcard + "/out_mp3/x.amr.mp3";
        String y = sdcard + "/out_mp3/y.slk.mp3";
        // The result goes to out_mp3/share_mp3, named after result_path_name with .mp3 added.
        String out = sdcard + "/out_mp3/share_mp3/x.mp3";
        assertEquals(out, call("merge_mp3", Map.of("merge_mp3_paths", x + ", " + y, "result_path_name", "x")));
        // The joined length must equal the sum of the parts within 60 ms.
        assertEquals(Mp3Utils.getAudioTime(x) + Mp3Utils.getAudioTime(y), Mp3Utils.getAudioTime(out), 60);
        assertEquals(List.of(out), rows("SELECT path FROM share_radio"));
    }

    @Test
    public void mergeMp3RepliesNullWhenAPartIsMissing() throws Exception {
        assertNull(call("merge_mp3", Map.of("merge_mp3_paths", sdcard + "/none.mp3", "result_path_name", "y")));
        // A failed merge leaves no share_radio row.
        assertEquals(List.of(), rows("SELECT path FROM share_radio"));
    }
}
