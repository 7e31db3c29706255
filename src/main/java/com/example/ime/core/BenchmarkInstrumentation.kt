package com.example.ime.core

/**
 * Лёгкий канал событий для автоматизированного бенчмарка ввода.
 * Пока listener не подключён, методы не делают ничего.
 */
object BenchmarkInstrumentation {
    interface Listener {
        fun onDirectionalMove()
        fun onKeyActivated(isCorrection: Boolean)
    }

    /**
     * Volatile so a listener attached on one thread is seen by record calls on another.
     */
    @Volatile
    private var activeListener: Listener? = null

    fun attach(listener: Listener?) {
        activeListener = listener
    }

    fun recordDirectionalMove() {
        // The safe call reads the field once, so a concurrent detach cannot cause a null
        // dereference.
        activeListener?.onDirectionalMove()
    }

    fun recordKeyActivation(isCorrection: Boolean) {
        activeListener?.onKeyActivated(isCorrection)
    }
}
