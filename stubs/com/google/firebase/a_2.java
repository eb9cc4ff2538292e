// Stand-in for the Firebase app class that CrashHandler calls under its obfuscated name a_2
// (Firebase is not on Maven Central): readies Firebase for the context; the stand-in has
// nothing to ready.
package com.google.firebase;

import android.content.Context;

public class a_2 {

	public static void a(Context context) {
	}
}
