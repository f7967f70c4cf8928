/*
 * Connects a Flutter UI to native work over a single method channel. Scan calls walk the
 * voice-message folders of chat apps on external storage, store the files found and a count per
 * user in the SQLite database, and reply true. Conversion calls turn voice files into mp3 files
 * and record each file's duration. Other calls merge mp3s, read the device ID, open a QQ chat or
 * open image editors. Slow work runs on new threads and replies through the main-thread handler,
 * because Flutter expects channel results on the platform thread. exportDirPath is shared state:
 * scans set it before database inserts, and conversions set it lazily.
 */
package com.priribex.yuyin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;

import com.priribex.yuyin.util.Mp3Utils;
import com.priribex.yuyin.util.SQLiteDB;
import com.priribex.yuyin.wm.TestWM;
import com.weicheng.amrconvert.AmrConvertUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MainActivity extends FlutterActivity implements EventChannel.StreamHandler {

    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity, the
     * main thread; every background thread posts its channel reply here.
     */
    Handler handler = new Handler();
    private static final String CHANNEL = "com.priribex.map3/base_channel";
    private static final String Method_Init_Wechat_User_Radio = "Init_Wechat_Use_Radio";
    private static final String Method_Init_QQ_User_Radio = "Init_QQ_Use_Radio";
    private static final String Method_Init_Wechat_Work_Radio = "Init_Wechat_Work_Use_Radio";
    private static final String Method_Silk_To_Mp3 = "silk_to_mp3";
    private static final String Method_Find_Basic_Wechat_User_Counter = "Find_Basic_Wechat_User_Counter";
    private static final String Method_Merge_Mp3 = "merge_mp3";
    private MethodChannel methodChannel;
    /**
     * Folder where mp3 files go, "<external storage>/out_mp3" once set; it stays null until a scan
     * or a conversion assigns it, and scans pass it to the database inserts.
     */
    String exportDirPath;

    public boolean silkToMp3(File itemChild) {
        if (exportDirPath == null) {
            exportDirPath = Environment.getExternalStorageDirectory() + "/out_mp3";
        }
        String outPath = exportDirPath + "/" + itemChild.getName() + ".mp3";
        boolean success = AmrConvertUtils.amr2Mp3(this, itemChild.getAbsolutePath(), outPath);
        if (!success) {
            return false;
        }
        long duration = Mp3Utils.getAudioTime(outPath);
        // Integer division plus one, so 2500 ms gives 3 and an exact 2000 ms also gives 3: the
        // stored value is always one more than the whole seconds.
        int second = (int) (duration / 1000) + 1;
        SQLiteDB.getInstance(this).updateRadioMp3(itemChild, second + "", outPath);
        return true;
    }

    /*
     * 把amr转换成mp3，并且更新数据库。返回mp3的存储路径
     * */
    public String getMp3Path(File itemChild) {
        if (exportDirPath == null) {
            exportDirPath = Environment.getExternalStorageDirectory() + "/out_mp3";
        }
        String outPath = exportDirPath + "/" + itemChild.getName() + ".mp3";
        boolean success = AmrConvertUtils.amr2Mp3(this, itemChild.getAbsolutePath(), outPath);
        if (!success) {
            return null;
        }
        long duration = Mp3Utils.getAudioTime(outPath);
        int second = (int) (duration / 1000) + 1;
        SQLiteDB.getInstance(this).updateRadioMp3(itemChild, second + "", outPath);
        return outPath;
    }

    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        // Plugins are registered before this channel is created, so both are attached to the same
        // engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                // Old rows are deleted before the rescan on the same thread; if the order were
                // reversed, the fresh rows would be wiped. getBasicUserPaths sends the reply
                // itself.
                case Method_Init_Wechat_User_Radio:
                    new Thread(() -> {
                        SQLiteDB.getInstance(MainActivity.this).deleteRadio();
                        SQLiteDB.getInstance(MainActivity.this).deleteUser();
                        getBasicUserPaths(result);
                    }).start();
                    break;
                case Method_Init_QQ_User_Radio:
                    new Thread(() -> {
                        SQLiteDB.getInstance(MainActivity.this).deleteQQRadio();
                        SQLiteDB.getInstance(MainActivity.this).deleteQQUser();
                        getBasicQQUserPaths(result);
                    }).start();
                    break;
                // Unlike the WeChat and QQ scans, only the voice rows are deleted here; user rows
                // are left before getWechatWorkRadio inserts again.
                case Method_Init_Wechat_Work_Radio:
                    new Thread(() -> {
                        SQLiteDB.getInstance(MainActivity.this).deleteWechatWorkRadio();
                        getWechatWorkRadio(result);
                    }).start();
                    break;
                case Method_Silk_To_Mp3:
                    // A single "original_file_path" replies with the mp3 path, or null if it is
                    // missing or conversion failed; otherwise a comma-separated
                    // "original_file_paths" is converted, skipping missing files, and the reply
                    // is true.
                    if (call.argument("original_file_path") != null) {
                        String path = call.argument("original_file_path");
                        new Thread(() -> {
                            File file = new File(path);
                            if (!file.exists() || file.isDirectory()) {
                                handler.post(() -> result.success(null));
                                return;
                            }
                            String outPath = getMp3Path(file);
                            handler.post(() -> result.success(outPath));
                        }).start();
                    } else {
                        String originalFilePaths = call.argument("original_file_paths");
                        // "a.amr, b.amr" becomes ["a.amr", "b.amr"]; this branch is taken only
                        // when "original_file_path" is null, and split then needs
                        // "original_file_paths" to be present.
                        List<String> paths = Arrays.asList(originalFilePaths.split(",")).stream().map(s -> s.trim()).collect(Collectors.toList());
                        new Thread(() -> {
                            for (String itemPath : paths) {
                                File itemFile = new File(itemPath);
                                if (!itemFile.exists() || itemFile.isDirectory()) {
                                    continue;
                                }
                                // The boolean result is ignored, so the reply below is true even
                                // if every conversion fails.
                                silkToMp3(itemFile);
                            }
                            handler.post(() -> result.success(true));
                        }).start();
                    }
                    break;
                case Method_Find_Basic_Wechat_User_Counter:
                    break;
                case Method_Merge_Mp3:
                    // The output lands at "<exportDirPath>/share_mp3/<result_path_name>.mp3", so a
                    // name of "x" gives ".../out_mp3/share_mp3/x.mp3"; the parts are split and
                    // trimmed the same way as the conversion paths.
                    if (exportDirPath == null) {
                        exportDirPath = Environment.getExternalStorageDirectory() + "/out_mp3";
                    }
                    String mergeMp3Paths = call.argument("merge_mp3_paths");
                    String outPathName = call.argument("result_path_name");
                    List<String> parts = Arrays.asList(mergeMp3Paths.split(",")).stream().map(s -> s.trim()).collect(Collectors.toList());
                    String out_file = exportDirPath + "/share_mp3/" + outPathName + ".mp3";
                    new Thread(() -> {
                        try {
                            Mp3Utils.heBingMP3(parts, out_file, true);
                            // The share row is inserted only after the merge returns without an
                            // IOException; on failure the reply is null and no row is added.
                            SQLiteDB.getInstance(MainActivity.this).insertShareRadio(out_file);
                            handler.post(() -> result.success(out_file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.post(() -> result.success(null));
                        }
                    }).start();
                    break;
                case "getIMEI":
                    // Answered synchronously on the platform thread; the reply is null unless
                    // READ_PHONE_STATE has already been granted, because this code never requests
                    // the permission.
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    //调用使用权限
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String imei = telephonyManager.getDeviceId();
                        result.success(imei);
                    } else {
                        result.success(null);
                    }
                    break;
                case "toQQCustomer":
                    toQQCustomer();
                    break;
                case "androidWm":
                    // A list of exactly one image goes straight to the doodle editor; an empty
                    // list or several images go to TestWM. The cast relies on the channel codec
                    // decoding lists as ArrayList. No reply is sent in either case.
                    List<String> imgList = call.argument("imgList");
                    if (imgList.size() == 1) {
                        // 单张图片直接进入涂鸦编辑
                        startDoodle(this, imgList.get(0));
                    } else {
                        Intent intent = new Intent(this, TestWM.class);
                        intent.putStringArrayListExtra("imgList", (ArrayList<String>) imgList);
                        startActivity(intent);
                    }
                    break;
            }
        });
    }

    /** Opens the doodle editor on one image for request code 23; TestWM opens it the same way. */
    public static void startDoodle(Activity activity, String imagePath) {
        // The editor opens full screen with red paint, unit size 6 and scalable items; its result
        // comes back to the given activity with request code 23.
        DoodleParams params = new DoodleParams();
        params.mIsFullScreen = true;
        params.mImagePath = imagePath;
        params.mPaintUnitSize = 6;
        params.mPaintColor = Color.RED;
        params.mSupportScaleItem = true;
        DoodleActivity.startActivityForResult(activity, params, 23);
    }

    private void toQQCustomer() {
        // With ACTION_VIEW, startActivity throws ActivityNotFoundException if no installed app
        // handles this URI scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
        startActivity(intent);
    }

    /**
     * Walks the folder depth first with an explicit stack and collects every .amr or .slk file at
     * any depth; the files and the user are inserted under userName, with exportDirPath as the
     * export folder.
     */
    public void getSingleBasicRadio(String _uids_paths, String userName) {
        List<File> lists = new ArrayList<>();
        File file = new File(_uids_paths);
        //可能此文件还没有生成
        if (file.exists() && file.isDirectory()) {
            Stack<String> stack = new Stack<>();
            stack.push(_uids_paths);
            while (!stack.empty()) {
                String path = stack.pop();
                // Starts as an empty array; only non-null paths are pushed, so the null check
                // below never leaves it empty by itself.
                File[] files = new File[0];
                if (path != null) {
                    File pathFile = new File(path);
                    if (pathFile.isDirectory()) {
                        files = pathFile.listFiles();
                    } else {
                        continue;
                    }
                }
                // A null result from listFiles, for example on a read error, is treated like an
                // empty folder.
                if (files == null || files.length < 1) {
                    continue;
                }
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    // listFiles never returns the "." and ".." entries, so every subdirectory is
                    // pushed here.
                    if (files[i].isDirectory() && name != "." && name != "..") {
                        stack.push(files[i].getPath());
                    } else if (files[i].isFile()) {
                        if (name.endsWith(".amr") || name.endsWith(".slk")) {
                            lists.add(files[i]);
                        }
                    }
                }
            }
        }
        // Runs even when the folder is missing, so the user is still recorded, with a count of 0.
        SQLiteDB.getInstance(MainActivity.this).insertRadio(lists, userName, exportDirPath);
        SQLiteDB.getInstance(MainActivity.this).insertUser(userName, lists.size());
    }

    /**
     * Under WeChat Work's filecache, each folder with an all-digit name counts as one user, and
     * files sit three levels below it as uid/dir/sub/item. After all users are stored, the reply
     * is true, even when the cache folder is missing.
     */
    public void getWechatWorkRadio(MethodChannel.Result result) {
        //获取SD卡
        File sdcard = Environment.getExternalStorageDirectory();
        File mp3path = new File(sdcard, "out_mp3");
        if (!mp3path.exists()) {
            // Creating out_mp3 first means the export path given to the inserts points at an
            // existing folder.
            mp3path.mkdirs();
        }
        String file_cache_path = sdcard.getPath() + "/tencent/WeixinWork/filecache/";
        File file = new File(file_cache_path);
        //可能路径还没有生成
        if (file.exists() && file.isDirectory()) {
            File[] uids = file.listFiles((File f) -> {
                return f.isDirectory() && isAllNum(f.getName());
            });
            for (File uid : uids) {
                List<File> lists = new ArrayList<>();
                File[] dirs = uid.listFiles((File f) -> {
                    return f.isDirectory();
                });
                for (File dir : dirs) {
                    File[] subs = dir.listFiles();
                    for (int i = 0; i < subs.length; i++) {
                        File[] items = subs[i].listFiles();
                        if (items == null) {
                            continue;
                        }
                        for (int j = 0; j < items.length; j++) {
                            File itemChild = items[j];
                            // Keeps only an entry named like its parent folder, so ".../ab12/ab12"
                            // is kept and ".../ab12/ab12.tmp" is not.
                            if (itemChild.getName().equals(itemChild.getParentFile().getName())) {
                                lists.add(itemChild);
                            }
                        }
                    }
                }
                // Reassigned for each user, right before that user's rows are inserted with it.
                exportDirPath = mp3path.getAbsolutePath();
                SQLiteDB.getInstance(MainActivity.this).insertWechatWorkRadio(lists, uid.getName(), exportDirPath);
                SQLiteDB.getInstance(MainActivity.this).insertWeChatWorkUser(uid.getName(), lists.size());
            }
        }
        handler.post(() -> result.success(true));
    }

    /**
     * Collects .slk files from ptt/<month>/<day>/ and inserts them normally. It then inserts the
     * files lying directly in ptt with the extra true flag. The user count adds both lists, so 5
     * dated files plus 2 loose files give 7.
     */
    public void getSingleQQBasicRadio(String _uids_paths, String userName) {
        List<File> lists = new ArrayList<>();
        List<File> null_uid_lists = new ArrayList<>();
        File file = new File(_uids_paths);
        //可能此文件还没有生成
        if (file.exists() && file.isDirectory()) {
            File[] month_paths = file.listFiles((File f) -> {
                return f.isDirectory();
            });
            for (File month : month_paths) {
                File[] day_paths = month.listFiles((File f) -> {
                    return f.isDirectory();
                });
                for (File day : day_paths) {
                    File[] voice_paths = day.listFiles((File f) -> {
                        if (f.getName().endsWith(".slk")) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    for (File voice : voice_paths) {
                        lists.add(voice);
                    }
                }
            }
            // Only files exactly two folder levels down are taken; .slk files at other depths are
            // not collected.
            SQLiteDB.getInstance(MainActivity.this).insertQQRadio(lists, userName, exportDirPath);

            File[] null_uid_paths = file.listFiles((File f) -> {
                return f.isFile();
            });
            for (File f : null_uid_paths) {
                null_uid_lists.add(f);
            }
            SQLiteDB.getInstance(MainActivity.this).insertQQRadio(null_uid_lists, userName, exportDirPath, true);
        }

        // Runs even when the ptt folder is missing, so the user is recorded with a count of 0.
        SQLiteDB.getInstance(MainActivity.this).insertQQUser(userName, lists.size() + null_uid_lists.size());
    }

    //获取微信基础的uids路径
    public void getBasicUserPaths(MethodChannel.Result result) {
        // Collects each "voice2" path that is scanned, but the reply below does not use the list.
        List<String> lists = new ArrayList<>();
        File sdcard = Environment.getExternalStorageDirectory();
        // Each base path stored in the database is scanned in turn; the return inside this lambda
        // only skips to the next path.
        SQLiteDB.getInstance(MainActivity.this).getPaths().forEach(_path -> {
            boolean flag = false;
            File _file = new File(_path);
            if (_file.exists() && _file.isDirectory()) {
                File[] children = _file.listFiles();
                if (children == null || children.length <= 0) {
                    flag = true;
                } else {
                    // Set before the scan, so that the rows find the mp3s of earlier conversions.
                    exportDirPath = new File(sdcard, "out_mp3").getAbsolutePath();
                    for (File child : children) {
                        // Only subfolders with names longer than 24 characters are treated as user
                        // folders, so a 32-character name is scanned and a short one is not.
                        if (child.isDirectory() && child.getName().length() > 24) {
                            lists.add(child.getAbsolutePath() + "/voice2");
                            getSingleBasicRadio(child.getAbsolutePath() + "/voice2", child.getName());
                        }
                    }
                }
            }

            // 目录存在但为空时不设置导出路径
            if (flag) {
                return;
            }

            // Also reached when the base path does not exist at all, so out_mp3 is created in that
            // case too; only an existing but empty folder skips this step.
            File file = new File(sdcard, "out_mp3");
            if (!file.exists()) file.mkdirs();
            exportDirPath = file.getAbsolutePath();
        });
        handler.post(() -> result.success(true));
    }

    public void getBasicQQUserPaths(MethodChannel.Result result) {
        //QQ用户uid路径
        File sdcard = Environment.getExternalStorageDirectory();
        // Each child of this folder with an all-digit name is taken as a QQ user ID, and its "ptt"
        // subfolder is scanned.
        File _file = new File(sdcard.getPath() + "/Android/data/com.tencent.mobileqq/Tencent/MobileQQ/");
        //判断可否找到这个路径
        boolean flag = false;
        if (_file.exists() && _file.isDirectory()) {
            File[] children = _file.listFiles();
            if (children == null || children.length <= 0) {
                flag = true;
            } else {
                // Set before the scans so that each inserted row carries the out_mp3 path.
                exportDirPath = new File(sdcard, "out_mp3").getAbsolutePath();
                for (File child : children) {
                    if (child.isDirectory() && isAllNum(child.getName().trim())) { //uid是一个纯数字的文件夹
                        getSingleQQBasicRadio(child.getAbsolutePath() + "/ptt", child.getName());
                    }
                }
            }
        }

        // flag becomes true only when the root exists but is empty, so a missing root still
        // creates out_mp3.
        if (!flag) {
            File file = new File(sdcard, "out_mp3");
            if (!file.exists()) file.mkdirs();
            exportDirPath = file.getAbsolutePath();
        }

        handler.post(() -> result.success(true));
    }

    public boolean isAllNum(String str) {
        // matches() needs the whole string to fit, so "123" passes and "12a" fails; because of
        // "*", an empty string also passes.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * The activity acts as an event stream handler, but both callbacks are empty, so no events are
     * ever emitted.
     */
    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
    }

    @Override
    public void onCancel(Object o) {
    }
}
