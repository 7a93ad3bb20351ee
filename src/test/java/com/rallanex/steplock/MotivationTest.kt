package com.rallanex.steplock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MotivationTest {
    private fun message(steps: Int, goalReached: Boolean = false, sessionActive: Boolean = false, index: Int = 0) =
        Motivation.message(steps, 10_000, goalReached, sessionActive, index)

    @Test
    fun poolFollowsTheStateByPriority() {
        assertTrue(message(10_000, goalReached = true, sessionActive = true).startsWith("ŞAMPİYON Deniz!"))
        assertTrue(message(0, sessionActive = true).startsWith("Devre arası Deniz"))
        assertTrue(message(2499).startsWith("Güzel başladın Deniz!"))
        assertTrue(message(2500).startsWith("Yarı yola geliyorsun Deniz!"))
        assertTrue(message(6000).startsWith("Son düzlük Deniz!"))
        assertEquals(message(6000, index = 3), message(6000, index = -1))
    }

    @Test
    fun greetingReplacesTheOpeningWhenNoStepIsTakenYet() {
        val greetings = listOf("Gece gece ayaktasın Deniz, ", "Günaydın Deniz! ", "Haydi Deniz, ", "İyi akşamlar Deniz, ")
        val first = message(0, index = 0)
        assertTrue(first, greetings.any { first == it + "Kadıköy'de maç var, sen hâlâ yataktasın. Yürüyüş vakti. 💛💙" })
        val second = message(0, index = 1)
        assertTrue(second, greetings.any { second == it + "Fener seni bekliyor. 10.000 adım atmadan bu telefon açılmaz. Haydi sahaya! ⚽" })
    }
}
