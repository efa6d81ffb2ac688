/*
 * Builds a new JSON array describing the assistant's callable tools as function schemas each time
 * it is called. asJsonArray appends one entry per tool in a fixed order. Each entry is made by
 * function, which wraps a name, a description and a parameter schema. objectSchema builds that
 * parameter schema from property objects produced by stringProperty, numberProperty and
 * enumProperty. The helpers keep no state, so every call returns an independent array that a
 * caller may change without affecting later calls.
 */
package digital.vmstudio.myassistant.data.remote

import org.json.JSONArray
import org.json.JSONObject

object AssistantToolDefinitions {

    /**
     * Always returns seven tools; when includeXBrain is true, two more are appended at the end,
     * giving nine, and array order follows the put calls below.
     */
    fun asJsonArray(includeXBrain: Boolean = false): JSONArray {
        val tools = JSONArray()

        // Only title is required; priority may be omitted, but when present it must be one of the
        // four listed strings because enumProperty emits an enum constraint.
        tools.put(
            function(
                name = "create_task",
                description = "Create a task in the user's local task list.",
                parameters = objectSchema(
                    mapOf(
                        "title" to stringProperty("Task title"),
                        "details" to stringProperty("Optional task details"),
                        "priority" to enumProperty("Priority", listOf("LOW", "NORMAL", "HIGH", "URGENT")),
                    ),
                    required = listOf("title"),
                ),
            ),
        )

        // Amount is declared as a JSON number, e.g. 450.50, not a string; amount and category are
        // required while description may be left out.
        tools.put(
            function(
                name = "create_expense",
                description = "Record an expense. Amount is expressed in the user's currency units, not paise.",
                parameters = objectSchema(
                    mapOf(
                        "amount" to numberProperty("Positive amount in currency units, e.g. 450.50"),
                        "category" to stringProperty("Expense category"),
                        "description" to stringProperty("Optional short description"),
                    ),
                    required = listOf("amount", "category"),
                ),
            ),
        )

        // Mirrors create_expense field for field, differing only in name and description texts.
        tools.put(
            function(
                name = "create_income",
                description = "Record income. Amount is expressed in the user's currency units, not paise.",
                parameters = objectSchema(
                    mapOf(
                        "amount" to numberProperty("Positive amount in currency units"),
                        "category" to stringProperty("Income category"),
                        "description" to stringProperty("Optional short description"),
                    ),
                    required = listOf("amount", "category"),
                ),
            ),
        )

        // local_datetime is a plain string in the schema: the offset requirement is stated only in
        // descriptions, so nothing here enforces the format. recurrence_rule is optional and
        // limited to the four listed values.
        tools.put(
            function(
                name = "create_reminder",
                description = "Create a reminder. local_datetime must be ISO-8601 with an explicit UTC offset.",
                parameters = objectSchema(
                    mapOf(
                        "title" to stringProperty("Reminder title"),
                        "local_datetime" to stringProperty(
                            "ISO-8601 datetime including offset, e.g. 2026-12-01T10:00:00+05:30",
                        ),
                        "details" to stringProperty("Optional reminder details"),
                        "recurrence_rule" to enumProperty(
                            "Optional recurrence interval",
                            listOf("NONE", "DAILY", "WEEKLY", "MONTHLY"),
                        ),
                    ),
                    required = listOf("title", "local_datetime"),
                ),
            ),
        )

        // Only content is required; title may be left out.
        tools.put(
            function(
                name = "create_note",
                description = "Save a note in the user's local notes.",
                parameters = objectSchema(
                    mapOf(
                        "title" to stringProperty("Optional note title"),
                        "content" to stringProperty("Note content"),
                    ),
                    required = listOf("content"),
                ),
            ),
        )

        // Takes no arguments: an empty properties object and required array, still with
        // additionalProperties false, so any supplied argument falls outside the schema.
        tools.put(
            function(
                name = "list_open_tasks",
                description = "List the user's currently open and in-progress tasks.",
                parameters = objectSchema(emptyMap(), required = emptyList()),
            ),
        )

        // The range is half-open, so one full day D is requested with start_date D and end_date
        // the following day; both dates are strings whose format appears only in descriptions.
        tools.put(
            function(
                name = "get_finance_summary",
                description = "Calculate income, expenses and net amount for a date range. end_date is exclusive. " +
                    "Dates use YYYY-MM-DD in the device timezone.",
                parameters = objectSchema(
                    mapOf(
                        "start_date" to stringProperty("Inclusive start date YYYY-MM-DD"),
                        "end_date" to stringProperty("Exclusive end date YYYY-MM-DD"),
                    ),
                    required = listOf("start_date", "end_date"),
                ),
            ),
        )

        // Both extra tools are added only in this branch and take no arguments.
        if (includeXBrain) {
            tools.put(
                function(
                    name = "query_xbrain_briefing",
                    description = "Fetch the live executive daily briefing from Northwind Labs Sovereign X-Brain " +
                        "(business, leads, operations).",
                    parameters = objectSchema(emptyMap(), required = emptyList()),
                ),
            )
            tools.put(
                function(
                    name = "query_xbrain_telemetry",
                    description = "Fetch server vitals, daemon statuses, and system load from Northwind Labs X-Brain.",
                    parameters = objectSchema(emptyMap(), required = emptyList()),
                ),
            )
        }

        return tools
    }

    /**
     * Produces the two-level shape with type set to function and a nested function object holding
     * name, description and parameters.
     */
    private fun function(name: String, description: String, parameters: JSONObject): JSONObject {
        return JSONObject()
            .put("type", "function")
            .put(
                "function",
                JSONObject()
                    .put("name", name)
                    .put("description", description)
                    .put("parameters", parameters),
            )
    }

    private fun objectSchema(
        properties: Map<String, JSONObject>,
        required: List<String>,
    ): JSONObject {
        val props = JSONObject()
        properties.forEach { (key, value) -> props.put(key, value) }
        // additionalProperties false rules out keys not listed in properties; the required names
        // are taken as given and not checked against properties.
        return JSONObject()
            .put("type", "object")
            .put("properties", props)
            .put("required", JSONArray(required))
            .put("additionalProperties", false)
    }

    private fun stringProperty(description: String): JSONObject {
        return JSONObject()
            .put("type", "string")
            .put("description", description)
    }

    /**
     * A JSON Schema number accepts both integers and decimals.
     */
    private fun numberProperty(description: String): JSONObject {
        return JSONObject()
            .put("type", "number")
            .put("description", description)
    }

    /**
     * A string property plus an enum array listing the only allowed values, copied in the given
     * order.
     */
    private fun enumProperty(description: String, values: List<String>): JSONObject {
        return JSONObject()
            .put("type", "string")
            .put("description", description)
            .put("enum", JSONArray(values))
    }
}
