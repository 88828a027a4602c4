package fenronor.pd.service;

import fenronor.mobility.internal.BlockDecryptor;
import fenronor.mobility.internal.CharShuffler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Terms and conditions activity
 * 
 */
public class TermsAndConditions extends Activity {

	private final String label;
	{
		label = decodeString("").intern();
	}

	private static char keyA = 0x66fa;
	private static char keyD = 0x2cce;
	private static char keyC = 0xf729;
	private static char keyB = 0xc91b;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		AlertDialog adialog = new AlertDialog.Builder(this).create();
		adialog.setTitle(decodeString("").intern());
		adialog.setMessage(decodeString("").intern());
		adialog.setButton(decodeString("").intern(), new DialogInterface.OnClickListener() {
			private static long key = 4183955924358668247L;

			public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
				SharedPreferences.Editor localEditor = activity.getSharedPreferences(decodeKeyed("").intern(), 0).edit();
				localEditor.putBoolean(decodeKeyed("").intern(), false);
				localEditor.commit();
				MobilityService.termsPending = false;
				activity.finish();
			}

			// The first four decoded chars seed the XOR mask for the rest
			private static String decodeKeyed(String s) {
				char[] c = s.toCharArray();
				char[] a = CharShuffler.shuffleByMask(key, c);
				for (int i = 4; i < a.length; i++) {
					a[i] = (char) (a[i] ^ a[i % 4] ^ (i - 4) * key);
				}
				return new String(a, 4, a.length - 4);
			}
		});
		adialog.setButton2(decodeString("").intern(), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
				activity.finish();
			}
		});
		adialog.show();
	}

	private static String decodeString(String s) {
		char[] c = s.toCharArray();
		char[] a = new char[c.length];
		char[] b = new char[2];
		for (int i = 0; i < c.length; i += 2) {
			b[0] = c[i];
			b[1] = c[i + 1];
			BlockDecryptor.decryptBlock(b, keyD, keyB, keyC, keyA);
			a[i] = b[0];
			a[i + 1] = b[1];
		}
		int len = a[0];
		return new String(a, 1, len);
	}

}
