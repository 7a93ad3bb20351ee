/*
 * Picks a team-themed encouragement line for a single user, based on step progress and lock state.
 * message() first chooses a message pool by priority: goal reached, then active session, then no
 * steps yet, then progress bands against the goal. It then selects one line by a wrapping index.
 * Only when there are no steps yet does it replace the line's opening with a greeting that depends
 * on the time of day.
 */
package com.rallanex.steplock

import java.time.LocalTime

/**
 * Adım durumuna göre kişiye özel, Fenerbahçe temalı teşvik mesajları.
 * Tek kullanıcı için (USER).
 */
object Motivation {

    /**
     * Every template interpolates this value, and message() strips prefixes built from it, so
     * changing it affects both the texts and the prefix removal.
     */
    const val USER = "Deniz"

    /**
     * Used only when steps <= 0 and neither the goal nor a session is active; these are the lines
     * whose openings may be replaced by greetingPrefix().
     */
    private val START = listOf(
        "Haydi kalk $USER! Kadıköy'de maç var, sen hâlâ yataktasın. Yürüyüş vakti. 💛💙",
        "$USER, Fener seni bekliyor. 10.000 adım atmadan bu telefon açılmaz. Haydi sahaya! ⚽",
        "Sarı-lacivertli yürek asla pes etmez $USER. Çıkış izni: 10.000 adım. Başla!",
        "$USER, tribünler ayakta — sen neden değilsin? Haydi, ilk adımı at. 💪",
        "Bugün Fener için yürüyoruz $USER. Her adım bir tezahürat. Kalk bakalım!",
        "$USER, şampiyonluk koltukta kazanılmaz. Ayağa kalk, yürü. 💛💙",
        "Forma giyilmeden maç kazanılmaz $USER. Ayakkabıları giy, çık yola!",
    )

    /**
     * Band for 0 < steps < 25% of goal.
     */
    private val EARLY = listOf(
        "Güzel başladın $USER! Fener ilk golü attı, devam et. ⚽",
        "İlk adımlar en zoru $USER. Tribün seninle, tempo yükseliyor!",
        "$USER, Kadıköy ısınıyor. Sen de ısın, hızlan. 💛💙",
        "Isınma turları tamam $USER. Şimdi gerçek tempoya geç!",
    )

    /**
     * Band for 25% <= steps < 60% of goal.
     */
    private val MID = listOf(
        "Yarı yola geliyorsun $USER! Fener önde, sen de öndesin. 💪",
        "$USER, ikinci yarı başladı. Tempoyu düşürme, şampiyonluk yakın!",
        "Bu tempoyla ligin lideri sensin $USER. Devam! 💛💙",
        "$USER, tribünler 'Fenerbahçe' diye haykırıyor. Sen de yürümeye devam!",
    )

    /**
     * Band for steps >= 60% of goal while the goal is still unreached.
     */
    private val LATE = listOf(
        "Son düzlük $USER! Fener uzatmalarda, sen de son adımlarda. Bırakma! 🔥",
        "$USER, kupaya az kaldı. Her adım seni zafere yaklaştırıyor. 💛💙",
        "90+ dakika $USER! Şampiyonluk golü senin ayağında. Koş!",
        "Az kaldı $USER! Tribünler nefesini tuttu. Final düdüğüne doğru!",
    )

    private val DONE = listOf(
        "ŞAMPİYON $USER! 10.000 adım tamam, telefon senindir. Kadıköy seninle gurur duyuyor! 🏆💛💙",
        "$USER, düdük çaldı — kazandın! Fener de sen de bugün galipsiniz. 🎉",
        "Tribünler ayakta $USER! 10.000 adım, tam saha bir zafer. Helal olsun! 💛💙",
        "Maç bitti $USER, skor: Sen 10.000 - Tembellik 0. Şampiyonluk kutlaması serbest! 🏆",
    )

    private val SESSION = listOf(
        "Devre arası $USER — ama maç bitmedi. 10.000 adım hâlâ hedef. 💛💙",
        "Kısa bir mola $USER. Fener için asıl iş sahada; yürüyüşe dönmeyi unutma.",
        "$USER, bu süre senin devre aran. Bitince yine Kadıköy yolundasın!",
    )

    /**
     * Reads the device's local hour at call time: hours 0–5 give the night text, 6–10 morning,
     * 11–17 the plain urge, and 18 onward evening.
     */
    private fun greetingPrefix(): String {
        val h = LocalTime.now().hour
        return when {
            h < 6 -> "Gece gece ayaktasın $USER, "
            h < 11 -> "Günaydın $USER! "
            h < 18 -> "Haydi $USER, "
            else -> "İyi akşamlar $USER, "
        }
    }

    fun message(
        steps: Int,
        goal: Int,
        goalReached: Boolean,
        sessionActive: Boolean,
        index: Int,
    ): String {
        // The order decides priority: goalReached overrides sessionActive, which overrides the
        // step bands. The comparisons use Double, so with goal 10000, 2499 steps give EARLY, 2500
        // give MID and 6000 give LATE.
        val pool = when {
            goalReached -> DONE
            sessionActive -> SESSION
            steps <= 0 -> START
            steps < goal * 0.25 -> EARLY
            steps < goal * 0.6 -> MID
            else -> LATE
        }
        // Negatif indeksler de listeye sarılır
        val base = pool[(index % pool.size + pool.size) % pool.size]
        // Each removePrefix removes its text only on an exact match, so the line "Haydi kalk …!
        // Kadıköy'de…" becomes greeting + "Kadıköy'de…". Lines with neither opening keep their
        // full text after the greeting.
        return if (steps <= 0 && !goalReached && !sessionActive) {
            greetingPrefix() + base.removePrefix("Haydi kalk $USER! ").removePrefix("$USER, ")
        } else {
            base
        }
    }
}
