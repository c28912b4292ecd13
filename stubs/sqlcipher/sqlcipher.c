/* Stands in for SQLCipher's native library (libsqlcipher.so): empty, so that
   System.loadLibrary("sqlcipher") succeeds on the host, where the Android build cannot load. */
