// Stand-in for the maker's download servers over https: the same as stubs.net.http.Handler (the
// local server speaks plain http; no certificates involved).
package stubs.net.https;

public class Handler extends stubs.net.http.Handler {
}
