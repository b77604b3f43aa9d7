package android.net.ssl

/**
 * Host shim, tests only: OkHttp 5.5's Android17SocketAdapter names this Android 17 class in a catch
 * clause, so the JVM's verifier loads it with OkHttp's platform; Robolectric's SDK 35 lacks it.
 * That adapter is only used on SDK 37 and later, so the class is never thrown here.
 */
class InvalidEchDataException : Exception()
