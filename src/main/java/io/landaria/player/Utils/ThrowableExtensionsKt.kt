package io.landaria.player.Utils

// Intentionally does nothing.
fun Throwable.printDebug() {
}

// Intentionally does nothing.
fun Throwable.reportOrPrint() {
}
