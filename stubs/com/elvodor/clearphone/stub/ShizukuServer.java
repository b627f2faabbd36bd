/*
 * Shizuku server stand-in, not part of the app: the privileged service that runs on a phone can't
 * run here. It hands its binder to the app's ShizukuProvider as the Shizuku manager does, grants
 * the permission when asked (the user taps Allow), and runs the commands of newProcess on this
 * machine, with their real output and exit code. Members the app doesn't call do nothing.
 */
package com.elvodor.clearphone.stub;

import static rikka.shizuku.ShizukuApiConstants.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;

import java.io.File;
import java.io.IOException;

public class ShizukuServer extends IShizukuService.Stub {
    private IShizukuApplication app;
    private boolean granted;

    public static ShizukuServer start(Context context) {
        ShizukuServer server = new ShizukuServer();
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return server;
    }

    /** The server stops with the phone: the app learns it as from a binder death. */
    public void stop() { Shizuku.onBinderReceived(null, null); }

    @Override public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        app = application;
        Bundle reply = new Bundle();
        reply.putInt(BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(BIND_APPLICATION_SERVER_VERSION, SERVER_VERSION);
        reply.putString(BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    /**
     * Grants at once and reports Allow; the real Shizuku server shows the user a confirmation
     * first.
     */
    @Override public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, true);
        app.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override public boolean checkSelfPermission() { return granted; }

    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        try {
            File out = File.createTempFile("shizuku", ".out"), err = File.createTempFile("shizuku", ".err");
            out.deleteOnExit();
            err.deleteOnExit();
            Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
            return new IRemoteProcess.Stub() {
                private ParcelFileDescriptor read(File f) throws RemoteException {
                    waitFor();
                    try { return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY); }
                    catch (IOException e) { throw new RemoteException(e.toString()); }
                }
                // The real server returns a descriptor for the process's standard input, whereas
                // this stub returns null.
                @Override public ParcelFileDescriptor getOutputStream() { return null; }
                @Override public ParcelFileDescriptor getInputStream() throws RemoteException { return read(out); }
                @Override public ParcelFileDescriptor getErrorStream() throws RemoteException { return read(err); }
                @Override public int waitFor() throws RemoteException {
                    try { return p.waitFor(); } catch (InterruptedException e) { throw new RemoteException(e.toString()); }
                }
                @Override public int exitValue() { return p.exitValue(); }
                @Override public void destroy() { p.destroy(); }
                @Override public boolean alive() { return p.isAlive(); }
                // Returns false at once without waiting, ignoring the timeout, while the real
                // server waits up to the timeout for the process.
                @Override public boolean waitForTimeout(long timeout, String unit) { return false; }
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int getVersion() { return SERVER_VERSION; }
    /**
     * Fixed at 2000, the shell uid; the real server reports the uid it runs as, which is 0 when
     * started as root.
     */
    @Override public int getUid() { return 2000; }
    @Override public int checkPermission(String permission) { return 0; }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    /**
     * Always returns the default, unlike the real server, which reads the device's system
     * property.
     */
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}
}
