/*
 * Registers loader factories in a fresh Glide ModelLoaderRegistry and checks which loader each
 * model gets and what it fetches. HTTP models are fetched from a local HttpServer. Content URIs
 * are only checked for routing and for the sizes and options under which the loaders decline to
 * build load data. only() requires exactly one loader per model, and read() drives a fetcher to
 * completion.
 */
package app.loader;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderRegistry;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.util.pool.FactoryPools;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    private final ModelLoaderRegistry registry = new ModelLoaderRegistry(FactoryPools.threadSafeList());

    /**
     * Fails unless exactly one registered loader accepts the model, so each check also proves that
     * the other loaders reject it.
     */
    private <M> ModelLoader<M, ?> only(M model) {
        List<ModelLoader<M, ?>> loaders = registry.getModelLoaders(model);
        assertEquals(1, loaders.size());
        return loaders.get(0);
    }

    /**
     * Reads the fetched stream as UTF-8 text. The text is read right after loadData returns, so
     * this relies on the fetcher calling back before it returns; a later callback would leave the
     * text empty. Any error from either callback is kept and thrown only after cleanup has run.
     */
    private static String read(ModelLoader.LoadData<?> data) throws Exception {
        StringBuilder text = new StringBuilder();
        Exception[] failure = new Exception[1];
        data.fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<Object>() {
            @Override
            public void onDataReady(Object stream) {
                try {
                    text.append(new String(((InputStream) stream).readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    failure[0] = e;
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                failure[0] = e;
            }
        });
        data.fetcher.cleanup();
        if (failure[0] != null) throw failure[0];
        return text.toString();
    }

    @Test
    public void httpLoadersFetchBytesFromServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/board.png", exchange -> {
            byte[] body = "board bytes".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            registry.append(GlideUrl.class, InputStream.class, new HttpGlideUrlLoader.Factory());
            registry.append(Uri.class, InputStream.class, new UriLoader.Factory());
            registry.append(URL.class, InputStream.class, new UrlLoader.Factory());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/board.png";
            // GlideUrl, Uri and URL models each resolve to their own single loader and fetch the
            // same body.
            for (Object model : new Object[] {new GlideUrl(url), Uri.parse(url), new URL(url)}) {
                assertEquals("board bytes", read(only(model).buildLoadData(model, 100, 100, new Options())));
            }
            // Only http and https uris go to the network.
            assertThrows(Registry.NoModelLoaderAvailableException.class,
                    () -> registry.getModelLoaders(Uri.parse("ftp://127.0.0.1/board.png")));
        } finally {
            // Stopping with a delay of 0 closes the server at once, even when an assert above has
            // failed.
            server.stop(0);
        }
    }

    @Test
    public void mediaStoreLoadersHandleImageAndVideoUris() {
        Context context = RuntimeEnvironment.getApplication();
        registry.append(Uri.class, InputStream.class, new ContentUriLoader.Factory(context));
        // Both factories register for Uri to InputStream; only() below shows that each media URI
        // is taken by exactly one of them, images by ContentUriLoader and video by
        // MediaStoreUriLoader.
        registry.append(Uri.class, InputStream.class, new MediaStoreUriLoader.Factory(context));
        Uri image = Uri.parse("content://media/external/images/media/7");
        Uri video = Uri.parse("content://media/external/video/media/7");
        ModelLoader<Uri, ?> images = only(image);
        ModelLoader<Uri, ?> videos = only(video);
        assertTrue(images instanceof ContentUriLoader);
        assertTrue(videos instanceof MediaStoreUriLoader);
        assertThrows(Registry.NoModelLoaderAvailableException.class,
                () -> registry.getModelLoaders(Uri.parse("content://com.example.files/7")));

        // Thumbnail sizes only; a video only for its default frame. (The thumbnail fetchers they
        // offer otherwise start Glide's singleton, which needs androidx.fragment, left out here.)
        Options options = new Options();
        assertNull(images.buildLoadData(image, 2000, 2000, options));
        options.set(VideoDecoder.TARGET_FRAME, 5_000_000L);
        assertNull(videos.buildLoadData(video, 96, 96, options));
    }
}
