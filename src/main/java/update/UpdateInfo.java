package update;

/**
 * An app update that the app store offers, handed to UpdateListener.startAppUpdate. The store's
 * in-app update service is not part of this build, so no update is ever offered.
 */
public final class UpdateInfo {
}
