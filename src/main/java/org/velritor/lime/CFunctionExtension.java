/*
 * Static helpers callable from Haxe. One logs Base64 SHA-1 digests of an installed package's
 * signing certificates, one shows a long toast, and one logs the length of a file at a given path.
 * Each uses the activity or context inherited from Extension.
 */
package org.velritor.lime;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.RandomAccessFile;
import java.security.MessageDigest;

import org.velritor.extension.Extension;

class CFunctionExtension extends Extension
{
	public static void printHashKey()
	{
		try 
		{
		        PackageInfo info = CFunctionExtension.mainActivity.getPackageManager().getPackageInfo("com.inertiasoftware.darkmoorpaid",
		                PackageManager.GET_SIGNATURES);
		        for (Signature signature : info.signatures) {
		            // A digest is created per signature, so each logged key hash covers exactly
		            // one certificate.
		            MessageDigest md = MessageDigest.getInstance("SHA");
		            md.update(signature.toByteArray());
		            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		            }
		    } 
		    catch (Exception e) 
		    {

		    }

    }

    public static void nativeMessage(final String szMessage)
    {
        // Toasts must be shown from the UI thread, so the call is posted there; szMessage is final
        // so the runnable can capture it.
        CFunctionExtension.mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    Toast.makeText(Extension.mainContext,szMessage,Toast.LENGTH_LONG).show();

                }
            });
    }

    public static void getFilePath(String szPath)
    {
    	Log.i("NativeFunction", "function called");
    	try
    	{
    		// Opened read-only just to log its length; a missing or unreadable path is caught
    		// below and logged as an error.
    		RandomAccessFile aFile = new RandomAccessFile(szPath, "r");
    		Log.i("NativeFunctions", "length: " + aFile.length());
    		aFile.close();
    	}
    	catch(Exception e)
    	{
    		Log.e("NAtiveFunction", e.toString());
    	}
    }


}
