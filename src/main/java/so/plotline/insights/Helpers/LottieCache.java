/*
 * Holds up to 20 Lottie compositions keyed by URL in an LruCache, reached through a lazily created
 * shared instance. The static load plays the downloaded composition straight into a view and
 * bypasses the cache. fetch instead downloads a composition, stores it in the cache and then
 * notifies a listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.util.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;

import so.plotline.insights.FlowViews.LottieLoadedListener;

public class LottieCache {
    public LruCache<String, LottieComposition> cache;

    /**
     * INSTANCE is created when SingletonHolder is first used, and JVM class initialisation makes
     * that happen once, even across threads.
     */
    public static class SingletonHolder {
        public static final LottieCache INSTANCE = new LottieCache();

        public static LottieCache getInstance() {
            return INSTANCE;
        }
    }

    public static LottieCache getInstance() {
        return SingletonHolder.getInstance();
    }

    public LottieCache() {
        // With LruCache's default sizing each entry counts as one, so this caps the number of
        // compositions and evicts the least recently used one.
        int maxSize = 20;
        cache = new LruCache<>(maxSize);
    }

    public void put(String url, LottieComposition composition) {
        cache.put(url, composition);
    }

    public LottieComposition get(String url) {
        return cache.get(url);
    }

    public static void load(Context context, LottieAnimationView lottieAnimationView, final String url) {
        load(context, lottieAnimationView, url, null);
    }

    public static void load(Context context, LottieAnimationView lottieAnimationView, final String url, Runnable onLoaded) {
        try {
            LottieTask<LottieComposition> task = LottieCompositionFactory.fromUrl(context, url);
            task.addListener(composition -> {
                lottieAnimationView.setComposition(composition);
                lottieAnimationView.playAnimation();

                // onLoaded runs after both success and failure, so a caller waiting on it is
                // released either way.
                if (onLoaded != null) {
                    onLoaded.run();
                }
            });

            task.addFailureListener(throwable -> {
                DebugHelper.log("LottieCache: Failed to load animation from URL: " + url);
                if (onLoaded != null) {
                    onLoaded.run();
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void fetch(Context context, final String url, final LottieLoadedListener lottieLoadedListener) {
        try {
            // A null or empty URL does nothing. No failure listener is added, so the listener is
            // called only after a successful download.
            if (url != null && !url.isEmpty()) {
                LottieCompositionFactory.fromUrl(context, url).addListener(new LottieListener<LottieComposition>() {
                    @Override
                    public void onResult(LottieComposition composition) {
                        LottieCache.this.put(url, composition);
                        lottieLoadedListener.onLoaded();
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
