package emoji;

/**
 * An installed emoji font provider and the loader that reads from it.
 */
public class ProviderHolder {
    public final FontLoader loader;

    public ProviderHolder(FontLoader loader) {
        this.loader = loader;
    }
}
