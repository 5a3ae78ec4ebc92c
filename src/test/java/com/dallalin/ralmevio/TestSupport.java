/*
 * Shared helpers for the Robolectric tests: a local pet server started once and published through
 * system properties, model packages rebuilt from the bundled default model, a wait that drives the
 * main looper, a GL10 stub, activity start-up with permissions granted, and reflective field
 * access. serveModel and installModel both get their packages from modelZip, which renames the
 * entries of the asset model/8.zip to a new id, so served and installed models carry the default
 * model's content. Callers that write server files go through serverFolder(), which starts the
 * server first. Every reflection failure is rethrown as an AssertionError, so tests fail instead
 * of declaring checked exceptions.
 */
package com.dallalin.ralmevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dallalin.ralmevio.activity.MainActivity;
import com.dallalin.ralmevio.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import petserver.PetServer;

/** What the tests share: the pet server replacement, a GL10 that draws nothing, waiting. */
public class TestSupport {
    /**
     * Null until the first server() call, then kept for the rest of the JVM; the synchronized
     * method guards its creation.
     */
    private static PetServer server;
    /**
     * The temporary directory the server was built on; set together with server and read through
     * serverFolder().
     */
    private static File serverFolder;

    /** One server for the whole run: the app reads its address once. */
    public static synchronized PetServer server() throws IOException {
        if (server == null) {
            serverFolder = Files.createTempDirectory("petserver").toFile();
            server = new PetServer(serverFolder, 0);
            // The API address is the server base plus pet/api/; both properties are set only when
            // the server is created, so later calls leave them unchanged.
            System.setProperty("ralmevio.api", server.getBase() + "pet/api/");
            System.setProperty("ralmevio.update", server.getUpdateUrl());
        }
        return server;
    }

    /**
     * Calls server() first so the folder returned is never null.
     */
    public static File serverFolder() throws IOException {
        server();
        return serverFolder;
    }

    /** Puts a model in the server's catalog, its package built from the default model. */
    public static void serveModel(String id, String name, String version) throws IOException {
        File models = new File(serverFolder(), "models");
        models.mkdirs();
        // The catalog entry is built by string concatenation, so id, name and version must not
        // hold quotes or backslashes; the flags and size are fixed for every served model.
        String entry = "{\"modelID\":\"" + id + "\",\"name\":\"" + name + "\",\"author\":\"作者" + id
                + "\",\"version\":\"" + version + "\",\"isVoice\":\"1\",\"isMessage\":\"0\",\"mb\":\"1.5\"}";
        // Each model becomes three files named after the id: the JSON entry, the package, and a
        // preview copied from the default package's 8/8.jpg.
        Files.write(new File(models, id + ".json").toPath(), entry.getBytes("UTF-8"));
        Files.write(new File(models, id + ".zip").toPath(), modelZip(id));
        Files.write(new File(models, id + ".jpg").toPath(), entryOf("8/8.jpg"));
    }

    /** The default model's package with its folder, definition and preview renamed to id. */
    public static byte[] modelZip(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(assets("model/8.zip"));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            // readAllBytes reads the current entry to its end, and getNextEntry then moves to the
            // next one until it returns null.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // 8/8.json and 8/8.jpg become id/id.json and id/id.jpg, since substring(3) keeps
                // the extension. Every other name loses its first character, the leading 8, and
                // gets the id in front, so for id 12 the entry 8/tex.png becomes 12/tex.png. Each
                // entry name must therefore start with that one character.
                String name = e.getName().matches("8/8\\.(json|jpg)") ? id + "/" + id + e.getName().substring(3)
                        : id + e.getName().substring(1);
                out.putNextEntry(new ZipEntry(name));
                out.write(in.readAllBytes());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the bytes of the named entry of the default package, or throws an IOException
     * carrying the name when no entry matches.
     */
    public static byte[] entryOf(String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(assets("model/8.zip"))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        throw new IOException(name);
    }

    /** Unpacks a model as the shop does, under the model folder. */
    public static void installModel(String id) throws IOException {
        // The renamed package goes through a temporary file because ZipUtils.unzip takes paths;
        // for id 12 the definition ends up at the model folder plus 12/12.json.
        File zip = File.createTempFile("model", ".zip");
        Files.write(zip.toPath(), modelZip(id));
        // The model folder may not exist yet, so it is created before unpacking into it.
        new File(AppConfig.getModelDir()).mkdirs();
        com.dallalin.ralmevio.util.ZipUtils.unzip(zip.getPath(), AppConfig.getModelDir());
    }

    /**
     * Opens an asset of the test application; the caller closes the stream.
     */
    public static InputStream assets(String name) throws IOException {
        return RuntimeEnvironment.getApplication().getAssets().open(name);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns at once
        // without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on the main looper, so results posted from worker threads land
            // before the next check; the 10 ms sleep lets those threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the tasks due on the main looper now, without waiting for later ones.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GL10 that does nothing and answers zero. */
    public static GL10 gl() {
        // The handler answers by return type: false for boolean, 0 for int, null for everything
        // else, including void calls.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
    }

    /** MainActivity started with its permissions granted. */
    public static MainActivity startMain(Intent intent) {
        // Permissions are granted before the activity is built, so setup (create, start, resume)
        // sees them granted and does not start the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static String[] permissions() {
        try {
            // requiredPermissions is a private static array on MainActivity, so it is read with a
            // null receiver.
            Field f = MainActivity.class.getDeclaredField("requiredPermissions");
            f.setAccessible(true);
            return (String[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches the owner's class and then each superclass in turn, so inherited private fields are
     * found. A Class owner means a static field, read with a null receiver. The cast is unchecked,
     * so a wrong type only fails where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        // Once the search has passed Object, the last NoSuchFieldException is
                        // rethrown and becomes an AssertionError below.
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike field, this looks only at the owner's own class and not its superclasses; a Class
     * owner sets a static field, which CameraModeTest uses to clear CameraManager's instance.
     */
    public static void setField(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
