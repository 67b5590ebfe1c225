/*
 * Reads files packaged as application assets through the AssetManager of Unity's current activity,
 * which is fetched on first use and then reused. Each public method returns raw bytes, UTF-8 text,
 * an MD5 hex string or a directory listing. On any exception a method returns an empty value and
 * writes a message to log, which getLog returns so callers can tell a failure from empty content.
 * log keeps only the latest error: each failure overwrites it, and a success leaves it unchanged.
 */
package com.alviren.padnative;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * 實作一些PAD realted function
 */
public class PADUtilities extends UnityPlayerActivity {
   

    private String log;
    private AssetManager assetManager;
    

    public PADUtilities() {
        log = "";
    }

    private AssetManager getAssetManager(){
        if(assetManager==null){
            // UnityPlayer.currentActivity must be set before the first asset call, because the
            // result is cached for every later call.
            assetManager = UnityPlayer.currentActivity.getAssets();
        }
        return assetManager;
    }

    //讀取位於build time有回傳檔案
    public byte[] loadInstallTimeBundle(String path)
    {
        InputStream isi;
        try
        {
            isi = getAssetManager().open(path);
            // The buffer is sized from available() and filled by a single read call.
            byte[] data = new byte[isi.available()];
            isi.read(data);
            isi.close();
            return data;
        }
        catch (Exception e)
        {
            log =" loadInstallTimeBundle Error : " + e.getMessage();
            return new byte[0];
        }
    }

    //拿到檔案的Md5 hash
    public String getFileHash(String path)
    {
        InputStream fis;
        try
        {
            fis = getAssetManager().open(path);
            
            // at least one byte, so an empty asset still reaches end of stream
            byte[] bytes = new byte[Math.max(fis.available(), 1)];

            // An MD5 digest is 16 bytes, so the returned string is 32 hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(fis, md);
            while (dis.read(bytes) != -1);
            byte[] digest = md.digest();
        
            StringBuilder result = new StringBuilder();
            for (byte b: digest) {
                // Masking with 0xFF keeps negative bytes to two digits, so byte -1 prints as "ff"
                // rather than a sign-extended value.
                result.append(String.format("%02x", b & 0xFF));
            }
        
            fis.close();
            dis.close();
            return result.toString();
        }
        catch (Exception e)
        {
            log = "getFileHash Error : "  + e.getClass() + "\n" + e.getMessage() + "\n" + e.getCause() + "\n" + e.getLocalizedMessage();
            return "";
        }
    }

    public String loadInstallTimeTextAsset(String path)
    {
        InputStream isi;
        try
        {
            isi = getAssetManager().open(path);
            byte[] data = new byte[isi.available()];
            isi.read(data);
            isi.close();
            // The bytes are decoded as UTF-8 whatever encoding the asset was written in.
            return new String(data, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            log = "loadInstallTimePackInfo Error : " + e.getMessage();
            return "";
        }
    }

    //取得檔案清單
    public String[] getAvailablePath(String path)
    {
        try 
        {
            return getAssetManager().list(path);
        } catch (Exception e) 
        {
            log = "getAvailablePath Error: " + e.getMessage();
            return new String[0];
        }
    }

    public String getLog() {
        return log;
    }
    
    
}
