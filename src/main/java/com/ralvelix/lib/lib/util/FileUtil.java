/*
 * Stateless file helpers: one hashes a file's contents into a hex MD5 string, the other turns a
 * byte count into text with a binary unit suffix.
 */
package com.ralvelix.lib.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * <p> 文件相关工具
 */
public class FileUtil
{
    /**
     * <p> 获取文件的MD5值
     *
     * @param file 文件
     * @return MD5
     */
    public static String getFileMD5(File file)
    {
        // Directories and missing paths give null, as does any exception raised while hashing.
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1024];
            int len;
            FileInputStream inputStream = new FileInputStream(file);
            while ((len = inputStream.read(buf, 0, 1024)) != -1)
            {
                digest.update(buf, 0, len);
            }
            inputStream.close();
            // Signum 1 keeps the number non-negative, and %032x restores the leading zero digits
            // that BigInteger drops, so the result is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p> 转换文件大小格式
     *
     * @param fileOriginalSize 文件原始大小(byte)
     * @return 转换单位后的文件大小
     */
    public static String formatFileSize(long fileOriginalSize)
    {
        // Zero and negative sizes both give "0K".
        if (fileOriginalSize > 0)
        {
            double value = fileOriginalSize / 1024.00;
            if (value < 1 && value > 0)
            {
                return fileOriginalSize + "Byte";
            }
            else if ((value = value / 1024.00) < 1)
            {
                return String.format("%.2f", value * 1024) + "K";
            }
            else if ((value = value / 1024.00) < 1)
            {
                return String.format("%.2f", value * 1024) + "M";
            }
            else if ((value = value / 1024.00) < 1)
            {
                return String.format("%.2f", value * 1024) + "G";
            }
            else
            {
                return String.format("%.2f", value) + "T";
            }
        }
        else
        {
            return "0K";
        }
    }
}
