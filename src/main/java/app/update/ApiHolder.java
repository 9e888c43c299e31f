/*
 * Holds an ApiClient, with a volatile static field so that one holder can be published to other
 * threads.
 */
package app.update;

public final class ApiHolder {
    public static volatile ApiHolder instance;
    public ApiClient api;

    public ApiHolder(ApiClient api) {
        this.api = api;
    }
}
