/*
 * Stand-in for the native engine, which is not rebuilt here: the game activity's native methods,
 * logged through ShadowDemoRenderer.log under the tag "Engine".
 */
package com.DalbeVel.SpaceCrew;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
	@Implementation
	protected static void nativeSetInputDialogTextInDraft(String text)
	{
		ShadowDemoRenderer.log("nativeSetInputDialogTextInDraft", text);
	}

	@Implementation
	protected static void nativeCommitInputDialogText()
	{
		ShadowDemoRenderer.log("nativeCommitInputDialogText");
	}

	@Implementation
	protected static void nativeOnReceivedHttpRequest(int handle, String content, int length)
	{
		ShadowDemoRenderer.log("nativeOnReceivedHttpRequest", handle, content, length);
	}

	@Implementation
	protected static void nativeOnFailedToReceiveHttpRequest(int handle)
	{
		ShadowDemoRenderer.log("nativeOnFailedToReceiveHttpRequest", handle);
	}

	@Implementation
	protected static void nativeOnReceivePushToken(String token)
	{
		ShadowDemoRenderer.log("nativeOnReceivePushToken", token);
	}
}
