/*
 * Stateless static helpers used by the screens: a connectivity check, plain alert dialogs, a
 * lower-case hex MD5 digest and a lookup of the device's IPv4 address. No helper keeps state, so
 * they can be called in any order; the dialog helpers need a Context that can show a window, such
 * as an Activity.
 */
package com.welvevik.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class Constant {

	/* Whether a network is connected */
	public static boolean connectionAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void createDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// A null listener only closes the dialog, so the button does nothing beyond dismissing it.
		builder.setNegativeButton("Ok", null);
		builder.create().show();
	}

	/* Tells that a request to the service failed: it could not be reached, or gave no answer that can be read */
	public static void createFailedDialog(Context context) {
		createDialog(context, context.getResources().getString(R.string.dialog_request_failed));
	}

	/* Lower-case hex MD5 digest of the UTF-8 bytes */
	public static String MD5(String input) {
		try {
			// Hashing the UTF-8 bytes makes the digest independent of the platform's default
			// charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is rethrown unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/* This device's first non-loopback IPv4 address, or null */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are visited in enumeration order, so the first IPv4
			// address found wins and IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
			// On a socket error the trace is printed and the method falls through to null, the
			// same result as when no address matches.
			e.printStackTrace();
		}
		return null;
	}
}
