/*
 * Stand-in for the parts of the Android system that Robolectric lacks and that the app's media
 * playback needs: the system's media-session service, which carries a controller's transport
 * controls and commands to its session and the session's metadata, queue and state back to its
 * controllers, and the binding of MediaPlaybackService that the system does for MediaBrowserCompat.
 * It serves the tests and the start alone; on a device the system does this work.
 */
package com.fenlatra.diwane.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import androidx.media.MediaBrowserServiceCompat;

import com.fenlatra.diwane.media.client.MediaBrowserConnection;
import com.fenlatra.diwane.media.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class MediaSessionHost {

    /**
     * Creates MediaPlaybackService and binds it as the system would for a MediaBrowserCompat, with
     * a fresh MediaBrowserConnection for this application. Call it before SingleActivity starts.
     */
    public static MediaPlaybackService bindMediaPlaybackService() {
        Application application = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MediaBrowserConnection.class, "sInstance", null);
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * A session's side of the service: it keeps what the session publishes, hands it to the
     * controllers that registered, and gives the session a token whose controller binder routes
     * each call to the session's callback stub.
     */
    @Implements(MediaSession.class)
    public static class ShadowSession {
        @RealObject
        private MediaSession realSession;
        private final Map<String, Object> published = new HashMap<>();
        private final List<ISessionControllerCallback> callbacks = new ArrayList<>();
        private MediaSession.Token token;

        @Implementation
        protected MediaSession.Token getSessionToken() {
            if (token == null) {
                Binder binder = new Binder();
                ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                        ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                        (proxy, method, args) -> onControllerCall(binder, method, args));
                binder.attachInterface(controller, "android.media.session.ISessionController");
                token = new MediaSession.Token(Process.myUid(), controller);
            }
            return token;
        }

        private Object onControllerCall(Binder binder, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if (name.equals("asBinder")) {
                return binder;
            } else if (name.equals("registerCallback")) {
                callbacks.add((ISessionControllerCallback) args[1]);
            } else if (name.equals("unregisterCallback")) {
                callbacks.removeIf(callback -> callback.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
            } else if (published.containsKey(name)) {
                return published.get(name);
            } else if (args != null && args[0] instanceof String) {
                // A control: play(pkg) goes to onPlay(pkg, pid, uid), sendCommand to onCommand,
                // skipToQueueItem to onSkipToTrack, each with the caller's arguments after.
                String action = name.startsWith("send") ? name.substring(4)
                        : name.equals("skipToQueueItem") ? "SkipToTrack" : name;
                String target = "on" + Character.toUpperCase(action.charAt(0)) + action.substring(1);
                ISessionCallback stub = ReflectionHelpers.getField(realSession, "mCbStub");
                for (Method callback : ISessionCallback.class.getMethods()) {
                    if (callback.getName().equals(target) && callback.getParameterCount() == args.length + 2) {
                        Object[] callArgs = new Object[args.length + 2];
                        callArgs[0] = args[0];
                        callArgs[1] = Process.myPid();
                        callArgs[2] = Process.myUid();
                        System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                        callback.invoke(stub, callArgs);
                    }
                }
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }

        @Implementation
        protected void setFlags(int flags) {
            published.put("getFlags", (long) flags);
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            published.put("getExtras", extras);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            publish("getMetadata", metadata, callback -> callback.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            publish("getPlaybackState", state, callback -> callback.onPlaybackStateChanged(state));
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            ParceledListSlice<MediaSession.QueueItem> slice = queue == null ? null : new ParceledListSlice<>(queue);
            publish("getQueue", slice, callback -> callback.onQueueChanged(slice));
        }

        private void publish(String getter, Object value, Notice notice) {
            published.put(getter, value);
            for (ISessionControllerCallback callback : new ArrayList<>(callbacks)) {
                try {
                    notice.send(callback);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private interface Notice {
            void send(ISessionControllerCallback callback) throws RemoteException;
        }
    }

    /**
     * A controller runs Android's own code, which reaches its session through the token's binder.
     */
    @Implements(MediaController.class)
    public static class ShadowController {
    }
}
