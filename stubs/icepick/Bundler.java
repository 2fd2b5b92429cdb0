// Stand-in for icepick (frankiesardo:icepick), which is not served: the custom-bundler type that
// an injector's bundler map holds. The app registers none, so it is a type only.
package icepick;

/**
 * Declares no methods, unlike icepick's Bundler, which has put and get.
 */
public interface Bundler<T> {
}
