/*
 * Checks for a network connection by scanning the device's network interfaces. A SocketException
 * while listing them is printed and counted as no connection.
 */
package net.talnevik.soundtrackofpes2013;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
	/**
	 * Whether the device has a network connection: a network interface other than loopback is
	 * up.
	 */
	static boolean isAvailable()
	{
		try
		{
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		}
		catch(SocketException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
