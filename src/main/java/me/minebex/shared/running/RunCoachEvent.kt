package me.minebex.shared.running

/**
 * Cosa dovrebbe dire/segnalare il coach in quel momento.
 */
sealed class RunCoachEvent {
    /** Sessione avviata, con la prima fase. */
    data class Started(val session: RunSession, val first: RunPhase) : RunCoachEvent()

    /** Cambio fase, con la fase successiva se presente. */
    data class PhaseChanged(
        val phase: RunPhase,
        val next: RunPhase?,
        val phaseNo: Int,
        val phaseTotal: Int,
    ) : RunCoachEvent()

    /** Manca un minuto alla fine della fase corrente. */
    data class OneMinuteLeft(val phase: RunPhase) : RunCoachEvent()

    /** Mancano dieci secondi alla fine della fase corrente. */
    data class TenSecondsLeft(val phase: RunPhase) : RunCoachEvent()

    /** Aggiornamento al minuto: distanza + andatura media. */
    data class MinuteUpdate(val minute: Int, val distanceM: Double, val avgPaceSecPerKm: Int) : RunCoachEvent()

    /** Chilometro completato: andatura del giro + andatura media. */
    data class KmSplit(val km: Int, val lapPaceSecPerKm: Int, val avgPaceSecPerKm: Int) : RunCoachEvent()

    /** Pausa / ripresa. */
    object Paused : RunCoachEvent()
    /**
     * Counterpart of Paused. It is a singleton with no fields, so it says nothing about how long
     * the pause lasted. Every Resumed is the same instance, so a when branch or == matches it
     * without comparing any data.
     */
    object Resumed : RunCoachEvent()

    /** Allenamento finito: tempo totale, distanza e andatura media. */
    data class Finished(
        val totalSec: Int,
        val distanceM: Double,
        val avgPaceSecPerKm: Int,
    ) : RunCoachEvent()
}
