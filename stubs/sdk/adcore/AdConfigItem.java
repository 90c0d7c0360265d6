package adcore;

/**
 * Stand-in for the ad SDK's ad settings item (not rebuilt) that ads.view.AdView2.loadAsset takes;
 * no members, as nothing calls any.
 */
public class AdConfigItem {
}
