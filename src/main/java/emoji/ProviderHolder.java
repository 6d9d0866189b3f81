package emoji;

/**
 * An installed emoji font provider and the loader that reads from it.
 */
public class ProviderHolder {
    public final LifecycleHost loader;

    public ProviderHolder(LifecycleHost loader) {
        this.loader = loader;
    }
}
