/*
 * Derives request keys bound to the device. getProviderKey takes the string from getKeyDevice,
 * hashes it with MD5Hash and XORs that hex text with an external key through CryptXOR. It then
 * hashes the result again and returns the absolute Java hash code as decimal text.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.os.Build;

import java.security.MessageDigest;

import unnamed.fixAnonymous;

public class UtilsCrypt {

    /**
     * XORs each byte of s with the key's bytes, repeating the key cyclically; an empty key makes i
     * % 0 throw ArithmeticException.
     */
    public static String CryptXOR(String s, String keyS)
    {
        byte[] data = new byte[s.getBytes().length];
        byte[] str = s.getBytes();;
        byte[] keybt = keyS.getBytes();
        byte x;
        for (int i=0; i<str.length; i++) {
            x = keybt[i%keybt.length];
            data[i] = (byte)(str[i]^x);
        }
        return new String(data);
    }

    public static String MD5Hash(String text)
    {
        MessageDigest md;
        try 
        {
            md = MessageDigest.getInstance("md5");
        
	        md.reset();
	        md.update(text.getBytes());
	        byte[] result = md.digest();
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < result.length; i++)
	        {
                // Bytes under 0x10 get a leading zero so every byte takes two hex digits, giving
                // 32 lowercase characters.
                if ((((int) result[i]) & 0xFF) < 0x10) {
                    sb.append("0" + Integer.toHexString((int) result[i]
                            & 0xFF));
                } else {
                    sb.append(Integer.toHexString((int) result[i] & 0xFF));
                }
	        }
	        return(sb.toString());	        
        }
        catch (Exception e)
        {
	        // On failure the exception's text is returned in place of a hash.
	        return e.toString();        
        }
    }

    //ключ для хеширования
    public static String getKeyDevice(Context context)
    {
        context.getContentResolver();

        final String deviceId = fixAnonymous.AnonMe();
        final String serialId = fixAnonymous.AnonMe();
        final String cpuAbi = Build.CPU_ABI;

        String result = deviceId + serialId + cpuAbi;
        // A fixed fallback keeps the key non-empty when every part is empty.
        if (result.equals("")) result = "234230586932058909742530";
        return result;
    }

    public static String getProviderKey(Context context, String externalKey)
    {
        String deviceKey = MD5Hash(getKeyDevice(context));
        Integer encodeDeviceKey = CryptXOR(deviceKey, externalKey).hashCode();
        Integer fullKey = Math.abs(MD5Hash(encodeDeviceKey.toString()).hashCode());
        return fullKey.toString();
    }

    public static String getProviderRequest() {
        Long currenttime = System.currentTimeMillis();
        // Long.hashCode folds the current milliseconds into an int; its absolute value is returned
        // as decimal text.
        return Integer.valueOf(Math.abs(currenttime.hashCode())).toString();
    }
}
