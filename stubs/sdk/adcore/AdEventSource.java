package adcore;

/**
 * Stand-in for the ad SDK's ad event source (not rebuilt): only the listener type that
 * ads.view.AdPresenter extends, with no members, as nothing calls any.
 */
public class AdEventSource {
    public interface VideoEventListener {
    }
}
