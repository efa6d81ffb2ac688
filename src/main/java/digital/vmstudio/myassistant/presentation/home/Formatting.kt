/*
 * Text forms shared by the home screen's rows: money in minor units with two decimals, and epoch
 * milliseconds as "yyyy-MM-dd HH:mm" in the device's zone, the same pattern saveReminder parses.
 */
package digital.vmstudio.myassistant.presentation.home

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun formatMinor(minorUnits: Long): String = BigDecimal.valueOf(minorUnits, 2).toPlainString()

internal fun formatDateTime(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
