/*
 * Static helpers for checking email addresses, formatting byte counts, and reading the external
 * storage path and mount state.
 */
package com.nd.up91.common;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    //验证email地址
    public static boolean checkEmail(String email) {
        Pattern p = Pattern.compile("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    //文件大小格式化输出结果
    public static String FormatFileSize(long fileSize) {
        String fileSizeString = "";
        DecimalFormat df = new DecimalFormat("0.00");
        // The ranges overlap at their edges and the earlier branch wins: 1048576 gives "1024.00
        // KB" and 1073741824 gives "1024.00 MB"; negative sizes fall into bytes.
        if (fileSize < 1024) {
            fileSizeString = df.format(fileSize) + " bytes";
        } else if (fileSize >= 1024 && fileSize <= 1048576) {
            fileSizeString = df.format(Double.valueOf(String.valueOf(fileSize)) / 1024) + " KB";
        } else if (fileSize >= 1048576 && fileSize <= 1073741824) {
            fileSizeString = df.format(Double.valueOf(String.valueOf(fileSize)) / 1048576) + " MB";
        } else if (fileSize >= 1073741824) {
            fileSizeString = df.format(Double.valueOf(String.valueOf(fileSize)) / 1073741824) + " GB";
        }
        return fileSizeString;
    }
    
    //获取SDCard路径
    public static String getSDcardPath(){
    	File sdcardDir = Environment.getExternalStorageDirectory();
    	// Joins the parent and the name with the separator, for example "/storage/emulated" + "/"
    	// + "0".
    	String path = sdcardDir.getParent() + File.separator + sdcardDir.getName();
    	return path;
    }
    
    //判断SD卡是否被挂载
    public static boolean checkSDCard() {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }
}
