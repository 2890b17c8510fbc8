// Stand-in for the app's REST backend (https://app.example/api), which can't be had here: route table, in-memory store, computed figures.
package stubs.server

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.roundToInt

internal class Api(private val seed: JsonObject, private val baseUrl: String) : Server() {
    /** The store: lists of JSON records keyed by kind and the ids that scope them, e.g. "learners/1". */
    private val db = HashMap<String, MutableList<JsonObject>>()
    private fun coll(vararg key: Any?): MutableList<JsonObject> = db.getOrPut(key.joinToString("/")) { mutableListOf() }
    private val files = HashMap<String, Pair<ByteArray, String>>()
    private val tokens = HashMap<String, Pair<Int, Long>>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var seq = 1000
    private fun newId() = ++seq

    private fun seedList(k: String) = seed.list(k).map { it.deepCopy() }
    private val statics = seed.o("statics") ?: JsonObject()
    private val users = seedList("users")
    private val schools = seedList("schools").associateBy { it.int("id")!! }

    init {
        for (s in schools.keys) {
            coll("age_groups", s).addAll(statics.list("age_groups").map { it.deepCopy() })
            coll("classes", s).addAll(statics.list("school_classes").filter { it.int("school_id") == s }.map { it.deepCopy() })
            coll("staff", s).addAll(seedList("staff").filter { it.int("school_id") == s })
            coll("inventory", s).addAll(seedList("inventory"))
            coll("checklist", s).addAll(seedList("registration_checklist").onEach { it["school_id"] = s })
        }
        coll("franchisees").addAll(seedList("franchisees"))
        coll("messages").addAll(seedList("notifications"))
        seed.o("documents")?.entrySet()?.forEach { (k, v) -> files[k] = v.asString.toByteArray(Charsets.ISO_8859_1) to contentTypeOf(k) }
    }

    // ---- auth ---------------------------------------------------------------------------------

    override fun userOf(authorization: String?): Int {
        val parts = authorization?.trim()?.split(Regex("\\s+"), 2)
        val t = parts?.takeIf { it.size == 2 && it[0].equals("bearer", true) }?.get(1)
        val (uid, exp) = tokens[t] ?: fail(401, "Unauthorized")
        if (exp < Instant.now().epochSecond) fail(401, "Unauthorized")
        return uid
    }

    override fun checkScope(p: Map<String, String>) {
        p["school"]?.let { if (it.toIntOrNull() !in schools.keys) fail(404, "School not found") }
    }

    private fun user(c: Call) = users.first { it.int("id") == c.userId }
    private fun publicUser(u: JsonObject) = u.deepCopy().apply { remove("password"); remove("school_ids") }

    /** JWT-shaped: base64url(header).base64url(payload).HMAC; the payload is kept free of '-', '_' and padding so plain Base64 decodes it too. */
    private fun issueToken(u: JsonObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val now = Instant.now().epochSecond
        val exp = now + 8 * 3600
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val jti = newId()
        var payload = ""
        for (n in 0..10000) {
            payload = enc.encodeToString(gson.toJson(obj("sub" to u.str("id"), "user_id" to u.int("id"), "email" to u.str("email"),
                "iat" to now, "exp" to exp, "jti" to "$jti" + "0".repeat(n))).toByteArray())
            if (payload.length % 4 == 0 && payload.none { it == '-' || it == '_' }) break
        }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val token = "$head.$payload.${enc.encodeToString(mac.doFinal("$head.$payload".toByteArray()))}"
        tokens[token] = u.int("id")!! to exp
        return token
    }

    // ---- records --------------------------------------------------------------------------------

    private fun learners(s: Int) = coll("learners", s)
    private fun staff(s: Int) = coll("staff", s)
    private fun ageGroups(s: Int) = coll("age_groups", s)
    private fun learner(s: Int, id: String?) = learners(s).byId(id) ?: fail(404, "Learner not found")
    private fun staffMember(s: Int, id: String?) = staff(s).byId(id) ?: fail(404, "Staff member not found")
    private fun klass(s: Int, id: String?) = coll("classes", s).byId(id) ?: fail(404, "Class not found")
    private fun anywhere(kind: String, id: String?): Pair<Int, JsonObject>? =
        schools.keys.firstNotNullOfOrNull { s -> coll(kind, s).byId(id)?.let { s to it } }
    private fun franchisee(id: String?) = coll("franchisees").byId(id) ?: fail(404, "Franchisee not found")

    /** Current learners: active, permanent, not graduated. */
    private fun enrolled(s: Int, by: LocalDate = LocalDate.now()) = learners(s).filter {
        it.int("is_active") == 1 && it.int("is_temporary") != 1 && it.int("is_graduated") != 1 && (day(it.str("start_date")) ?: by) <= by
    }

    private fun normaliseLearner(s: Int, l: JsonObject): JsonObject {
        l["school_id"] = s
        l.remove("school")
        if (l.int("age_group_id") == null) l.o("age_group")?.int("id")?.let { l["age_group_id"] = it }
        (l.str("class_id") ?: l.o("class")?.str("id"))?.let { l["class_id"] = it }
        for ((k, d) in listOf("is_active" to 1, "is_temporary" to 0, "is_confirmed" to 0, "is_graduated" to 0, "is_special" to 0, "fee" to 0))
            if (l.int(k) == null) l[k] = d
        for (k in listOf("date_of_birth", "enroll_date", "start_date", "effective_fee_date")) l.str(k)?.let { l[k] = isoDay(it) }
        if (l.str("start_date").isNullOrBlank()) l["start_date"] = l.str("enroll_date")?.takeIf { it.isNotBlank() } ?: today()
        if (l.str("enroll_date").isNullOrBlank()) l["enroll_date"] = l.str("start_date")
        if (l.str("created_at").isNullOrBlank()) l["created_at"] = now()
        return l
    }

    /** A learner as reads return it: the age group and class objects follow the stored ids (so renames and moves show). */
    private fun showLearner(s: Int, l: JsonObject) = l.deepCopy().also { o ->
        o["age_group"] = ageGroups(s).firstOrNull { it.int("id") == o.int("age_group_id") }
        o["class"] = coll("classes", s).byId(o.str("class_id"))
    }

    private fun enrol(s: Int, l: JsonObject, temporary: Boolean): JsonObject {
        l["id"] = l.str("id")?.takeIf { it.isNotBlank() && anywhere("learners", it) == null } ?: newId().toString()
        if (temporary) l["is_temporary"] = 1
        normaliseLearner(s, l)
        l.int("age_group_id")?.let { ag -> if (ageGroups(s).none { it.int("id") == ag }) invalid("age_group_id" to "The selected age group is invalid.") }
        l.str("class_id")?.let { klass(s, it) }
        learners(s).add(l)
        feeHistory(l)
        val name = "${l.str("first_name")} ${l.str("last_name").orEmpty()}".trim()
        message(if (temporary) "prod_TEMPORARY_ATTENDANCE_$s" else "prod_LEARNER_ENROLL_$s",
            if (temporary) "Temporary learner added" else "Learner enrolled", "$name was added to ${schools[s]?.str("name")}.")
        return showLearner(s, l)
    }

    private fun feeHistory(l: JsonObject) = coll("fee_history").add(obj("id" to newId(), "learner_id" to l.str("id"),
        "effective_fee" to (l.int("fee") ?: 0), "effective_fee_date" to (l.str("effective_fee_date")?.takeIf { it.isNotBlank() } ?: l.str("start_date")),
        "created_at" to now(), "updated_at" to now()))

    private fun message(topic: String, title: String, text: String) =
        coll("messages").add(obj("topic" to topic, "title" to title, "message" to text, "send_at" to now(), "is_read" to 0))

    private fun normaliseStaff(s: Int, st: JsonObject): JsonObject {
        st["school_id"] = s
        st.remove("school")
        for ((k, d) in listOf("is_active" to 1, "is_temporary" to 0, "is_confirmed" to 0, "contracted_salary" to 0)) if (st.int(k) == null) st[k] = d
        for (k in listOf("date_of_birth", "start_date", "salary_effective_date")) st.str(k)?.let { st[k] = isoDay(it) }
        if (st.str("start_date").isNullOrBlank()) st["start_date"] = today()
        if (st.str("salary_effective_date").isNullOrBlank()) st["salary_effective_date"] = st.str("start_date")
        if (st.o("position") == null) st.int("position_id")?.let { id -> st["position"] = statics.list("staff_positions").firstOrNull { it.int("id") == id } }
        return st
    }

    private fun newStaff(s: Int, st: JsonObject, temporary: Boolean): JsonObject {
        need(st, "first_name")
        st["id"] = st.str("id")?.takeIf { it.isNotBlank() && anywhere("staff", it) == null } ?: newId().toString()
        if (temporary) st["is_temporary"] = 1
        if (st.str("photo_url") == null) st["photo_url"] = ""
        staff(s).add(normaliseStaff(s, st))
        return st
    }

    private fun showSchool(s: Int) = schools.getValue(s).deepCopy().also { o ->
        val current = enrolled(s)
        o["learner_by_gender"] = current.groupBy { it.str("gender")?.takeIf { g -> g.isNotBlank() } ?: "Unknown" }
            .map { (g, l) -> obj("gender" to g, "gender_percent" to (100.0 * l.size / current.size).roundToInt()) }
        o["schoolfees"] = ageGroups(s).map {
            obj("id" to it.int("id"), "age_group" to it.str("age_group"), "min_age" to it.int("min_age"), "max_age" to it.int("max_age"),
                "fees" to it.int("fees"), "school_id" to s, "renewed_effective_date" to it.str("renewed_effective_date"),
                "renewed_effective_fees" to it.str("renewed_effective_fees"))
        }
    }

    private fun calendar(s: Int) = obj(
        "terms" to seed.o("calendar")?.list("terms").orEmpty().map { it.deepCopy().also { t -> t["school_id"] = s } },
        "events" to coll("calendar", s).filter { !isHoliday(it) },
        "holidays" to seed.o("calendar")?.list("holidays").orEmpty() + coll("calendar", s).filter(::isHoliday))
    private fun isHoliday(e: JsonObject) = e.int("event_type_id") == 2 || e.int("event_type_id") == 20

    private fun range(c: Call): Pair<LocalDate, LocalDate> =
        (day(c.q("start_date")) ?: LocalDate.of(1970, 1, 1)) to (day(c.q("end_date")) ?: LocalDate.of(2999, 12, 31))

    // ---- money: sums over stored payments and targets -------------------------------------------

    private class Money(val fee: Double, val subsidy: Double, val other: Double, val salary: Double, val byType: Map<String, Double>) {
        val income get() = fee + subsidy + other
        val expense get() = salary + byType.values.sum()
    }

    private fun r(x: Double) = x.roundToInt()

    private fun actual(s: Int, from: LocalDate, to: LocalDate): Money {
        val fees = coll("fees", s).filter { inRange(it.str("received_on_date"), from, to) }
        val inc = coll("incomes", s).filter { inRange(it.str("received_on_date"), from, to) }
        val exp = coll("expenses", s).filter { inRange(it.str("date_paid"), from, to) }
        val (sal, other) = exp.partition { it.str("expense_type").equals("Salary", true) }
        val subsidy = inc.filter { it.str("income_type").equals("Subsidy", true) }.sumOf { it.num("amount_received") }
        return Money(fees.sumOf { it.num("amount_received") }, subsidy, inc.sumOf { it.num("amount_received") } - subsidy,
            coll("salaries", s).filter { inRange(it.str("date_paid"), from, to) }.sumOf { it.num("amount_paid") } + sal.sumOf { it.num("amount_paid") },
            other.groupBy { it.str("expense_type") ?: "Other" }.mapValues { (_, v) -> v.sumOf { it.num("amount_paid") } })
    }

    private fun targetIncomes(s: Int, year: Int, months: IntRange) =
        coll("target_incomes", s, year).filter { it.int("month")?.let { m -> m in months } ?: (months.first == 1 && months.last == 12) }
    private fun targetExpenses(s: Int, year: Int, months: IntRange) =
        coll("target_expenses", s, year).filter { it.int("month")?.let { m -> m in months } ?: (months.first == 1 && months.last == 12) }

    private fun target(s: Int, year: Int, months: IntRange): Money {
        val inc = targetIncomes(s, year, months)
        val (sal, other) = targetExpenses(s, year, months).partition { it.str("expense_type").equals("Salary", true) }
        fun cat(c: String) = inc.filter { it.str("category").equals(c, true) }.sumOf { it.num("amount") }
        return Money(cat("Fees"), cat("Subsidy"), inc.sumOf { it.num("amount") } - cat("Fees") - cat("Subsidy"), sal.sumOf { it.num("amount") },
            other.groupBy { it.str("expense_type") ?: "Other" }.mapValues { (_, v) -> v.sumOf { it.num("amount") } })
    }

    private fun incomeBreakdown(m: Money) = obj("learner_fee" to r(m.fee), "subsidy" to r(m.subsidy), "other" to r(m.other))
    private fun expenseBreakdown(m: Money) = obj("staff_salary" to r(m.salary),
        "other_expenses" to m.byType.map { (k, v) -> obj("expense_type" to k, "total_expenses" to r(v)) })
    private fun incomeSummary(a: Money, t: Money) = obj(
        "actual" to obj("income" to r(a.income), "breakdown" to incomeBreakdown(a)),
        "target" to obj("target" to r(t.income), "breakdown" to incomeBreakdown(t)))
    private fun expenseSummary(a: Money, t: Money) = obj(
        "actual" to obj("expense" to r(a.expense), "breakdown" to expenseBreakdown(a)),
        "target" to obj("target" to r(t.expense), "breakdown" to expenseBreakdown(t)))

    /** The year from `from` (default 1 January this year) to 31 December. */
    private fun yearOf(c: Call) = (day(c.q("from_date")) ?: LocalDate.now().withDayOfYear(1)).let { it to it.withMonth(12).withDayOfMonth(31) }
    private fun yearIncome(s: Int, from: LocalDate = LocalDate.now().withDayOfYear(1)) =
        incomeSummary(actual(s, from, from.withMonth(12).withDayOfMonth(31)), target(s, from.year, from.monthValue..12))
    private fun yearExpense(s: Int, from: LocalDate = LocalDate.now().withDayOfYear(1)) =
        expenseSummary(actual(s, from, from.withMonth(12).withDayOfMonth(31)), target(s, from.year, from.monthValue..12))
    private fun month(y: Int, m: Int) = YearMonth.of(y, m).let { it.atDay(1) to it.atEndOfMonth() }
    private fun monthMoney(s: Int, y: Int, m: Int) = month(y, m).let { (f, t) -> actual(s, f, t) } to target(s, y, m..m)

    private fun feesIn(s: Int, lid: String?, from: LocalDate, to: LocalDate) =
        coll("fees", s).filter { it.str("learner_id") == lid && inRange(it.str("received_on_date"), from, to) }

    /** Fee due for one month: the learner's fee less what was paid and discounted that month. */
    private fun dueIn(s: Int, l: JsonObject, from: LocalDate, to: LocalDate): Int {
        val paid = feesIn(s, l.str("id"), from, to)
        return max(0, (l.int("fee") ?: 0) - r(paid.sumOf { it.num("amount_received") + it.num("amount_discounted") }))
    }

    private fun feeOn(l: JsonObject, d: LocalDate) = coll("fee_history").filter { it.str("learner_id") == l.str("id") && (day(it.str("effective_fee_date")) ?: d) <= d }
        .maxByOrNull { it.str("effective_fee_date").orEmpty() }?.int("effective_fee") ?: (l.int("fee") ?: 0)

    private fun paymentRecord(s: Int, l: JsonObject): JsonObject {
        val payments = coll("fees", s).filter { it.str("learner_id") == l.str("id") }
        val start = YearMonth.from(day(l.str("start_date")) ?: LocalDate.now())
        var owed = 0
        var m = start
        while (m <= YearMonth.now()) { owed += feeOn(l, m.atEndOfMonth()); m = m.plusMonths(1) }
        val due = max(0, owed - r(payments.sumOf { it.num("amount_received") + it.num("amount_discounted") }))
        return obj("amount_due" to due.toString(), "payment_records" to payments.map {
            obj("id" to l.str("id"), "fee" to feeOn(l, day(it.str("received_on_date")) ?: LocalDate.now()), "amount_discounted" to r(it.num("amount_discounted")),
                "amount_paid" to r(it.num("amount_received")), "received_on_date" to it.str("received_on_date"))
        })
    }

    private fun ageGroupName(s: Int, id: Int?) = ageGroups(s).firstOrNull { it.int("id") == id }?.str("age_group") ?: ""

    private fun performance(s: Int, y: Int, m: Int): JsonObject {
        val (from, to) = month(y, m)
        val (a, t) = monthMoney(s, y, m)
        val byId = learners(s).associateBy { it.str("id") }
        val fees = coll("fees", s).filter { inRange(it.str("received_on_date"), from, to) }
        val current = enrolled(s, to)
        val feeTargets = targetIncomes(s, y, m..m).filter { it.str("category").equals("Fees", true) }
        val salaries = coll("salaries", s).filter { inRange(it.str("date_paid"), from, to) }
        val positions = statics.list("staff_positions").associate { it.int("id") to it.str("name") }
        val otherExp = coll("expenses", s).filter { inRange(it.str("date_paid"), from, to) }
        return obj(
            "average_fees" to if (current.isEmpty()) 0 else r(a.fee / current.size),
            "breakeven_fees" to (schools.getValue(s).int("break_even_fee") ?: 0),
            "unrealised_fees" to current.sumOf { l -> max(0, (ageGroups(s).firstOrNull { it.int("id") == l.int("age_group_id") }?.int("fees") ?: 0) - (l.int("fee") ?: 0)) },
            "discount_fees" to r(fees.sumOf { it.num("amount_discounted") }),
            "fees_in_arrears" to current.sumOf { dueIn(s, it, from, to) },
            "food_percentage" to if (a.income <= 0) 0 else r(100 * (a.byType["Food"] ?: 0.0) / a.income),
            "incomes" to obj(
                "actual_subsidy" to r(a.subsidy), "actual_other_income" to r(a.other),
                "targeted_subsidy" to r(t.subsidy), "targeted_other" to r(t.other),
                "actual_school_fees" to ageGroups(s).map { g ->
                    obj("id" to g.int("id"), "age_group" to g.str("age_group"),
                        "actual_fees" to r(fees.filter { byId[it.str("learner_id")]?.int("age_group_id") == g.int("id") }.sumOf { it.num("amount_received") }),
                        "targeted_fees" to r(feeTargets.filter { it.int("age_group_id") == g.int("id") }.sumOf { it.num("amount") }))
                },
                "targeted_school_fees" to ageGroups(s).map { g ->
                    obj("age_group_id" to g.int("id"), "age_group" to g.str("age_group"),
                        "targeted_fees" to r(feeTargets.filter { it.int("age_group_id") == g.int("id") }.sumOf { it.num("amount") }))
                }),
            "expenses" to obj(
                "actual_staff_salary" to salaries.groupBy { p ->
                    anywhere("staff", p.str("staff_id"))?.second?.let { it.o("position")?.str("name") ?: positions[it.int("position_id")] } ?: "Other"
                }.map { (pos, v) -> obj("position" to pos, "actual_salary" to r(v.sumOf { it.num("amount_paid") })) },
                "targeted_staff_salary" to emptyList<Any>(),
                "actual_other_expenses" to otherExp.map {
                    obj("id" to it.int("id"), "amount_paid" to r(it.num("amount_paid")), "date_paid" to it.str("date_paid"), "expense_type" to it.str("expense_type"))
                },
                "targeted_other_expenses" to targetExpenses(s, y, m..m).map {
                    obj("id" to it.int("id"), "name" to (it.str("expense_type") ?: "Other"), "expense_type" to (it.str("expense_type") ?: "Other"), "amount" to it.int("amount"))
                }))
    }

    private fun feeSummary(s: Int, y: Int, m: Int): JsonObject {
        val (from, to) = month(y, m)
        val current = enrolled(s, to)
        fun std(l: JsonObject) = ageGroups(s).firstOrNull { it.int("id") == l.int("age_group_id") }?.int("fees") ?: 0
        val paying = current.filter { (it.int("fee") ?: 0) > 0 }
        val (standard, nonStandard) = paying.partition { (it.int("fee") ?: 0) == std(it) }
        return obj(
            "non_fee_paying_learner_count" to current.size - paying.size,
            "average_non_standard_rate" to if (nonStandard.isEmpty()) 0.0 else nonStandard.map { it.num("fee") }.average(),
            "standard_fee_paying" to standard.size,
            "actual_learner_count" to current.size,
            "total_discount" to r(coll("fees", s).filter { inRange(it.str("received_on_date"), from, to) }.sumOf { it.num("amount_discounted") }),
            "unrealized_fees" to current.sumOf { max(0, std(it) - (it.int("fee") ?: 0)) },
            "standard_fee_learner_breakdown" to standard.groupBy { it.int("age_group_id") }.map { (ag, l) ->
                obj("age_group_id" to ag, "age_group" to ageGroupName(s, ag), "standard_age_group_fee" to std(l[0]).toString(),
                    "standard_rate_average" to std(l[0]).toString(), "learner_count" to l.size)
            },
            "non_standard_fee_learner_breakdown" to nonStandard.groupBy { it.int("age_group_id") }.map { (ag, l) ->
                obj("age_group_id" to ag, "age_group" to ageGroupName(s, ag), "standard_age_group_fee" to std(l[0]),
                    "non_standard_rate_average" to l.map { it.num("fee") }.average(), "learner_count" to l.size)
            })
    }

    private fun breakdownDetail(s: Int, y: Int, m: Int): JsonObject {
        val (from, to) = month(y, m)
        val inc = coll("incomes", s).filter { inRange(it.str("received_on_date"), from, to) }
        fun other(l: List<JsonObject>) = l.map {
            obj("amount_received" to r(it.num("amount_received")), "discounted_amount" to 0, "received_on_date" to it.str("received_on_date"),
                "source" to (it.str("source")?.takeIf { s -> s.isNotBlank() } ?: it.str("descriptions")))
        }
        return obj(
            "income" to obj(
                "Fees" to coll("fees", s).filter { inRange(it.str("received_on_date"), from, to) }.map { f ->
                    val l = learners(s).byId(f.str("learner_id")) ?: JsonObject()
                    obj("id" to f.str("learner_id"), "first_name" to l.str("first_name"), "last_name" to l.str("last_name"),
                        "start_date" to l.str("start_date"), "enroll_date" to l.str("enroll_date"), "amount_discounted" to r(f.num("amount_discounted")),
                        "amount_received" to r(f.num("amount_received")), "received_on_date" to f.str("received_on_date"),
                        "is_active" to l.int("is_active"), "is_temporary" to l.int("is_temporary"), "is_graduated" to l.int("is_graduated"),
                        "payment_mode" to f.str("payment_mode"))
                },
                "Subsidy" to other(inc.filter { it.str("income_type").equals("Subsidy", true) }),
                "Other" to other(inc.filter { !it.str("income_type").equals("Subsidy", true) })),
            "expenses" to obj(
                "Salary" to coll("salaries", s).filter { inRange(it.str("date_paid"), from, to) }.map { p ->
                    val st = staff(s).byId(p.str("staff_id")) ?: JsonObject()
                    obj("staff_id" to p.str("staff_id"), "first_name" to (st.str("first_name") ?: p.str("first_name")), "last_name" to (st.str("last_name") ?: p.str("last_name")),
                        "is_active" to (st.int("is_active") ?: 1), "is_confirmed" to (st.int("is_confirmed") ?: 1), "amount_paid" to r(p.num("amount_paid")), "date_paid" to p.str("date_paid"))
                },
                "other_expenses" to coll("expenses", s).filter { inRange(it.str("date_paid"), from, to) }.map {
                    obj("expense_type" to it.str("expense_type"), "amount_paid" to r(it.num("amount_paid")), "date_paid" to it.str("date_paid"))
                }))
    }

    // ---- attendance ---------------------------------------------------------------------------

    private fun showAttendance(s: Int, a: JsonObject) = a.deepCopy().also { o ->
        var n = 0
        if (o.int("attend") == 0) for (x in coll("learner_attendance", s).filter { it.str("learner_id") == o.str("learner_id") && it.str("day")!! <= o.str("day")!! }
            .sortedByDescending { it.str("day") }) if (x.int("attend") == 0) n++ else break
        o["consecutive_days"] = n
        if (o.str("learnerName").isNullOrBlank()) learners(s).byId(o.str("learner_id"))?.let { o["learnerName"] = "${it.str("first_name")} ${it.str("last_name").orEmpty()}".trim() }
    }

    private fun staffDays(s: Int, from: LocalDate, to: LocalDate) = coll("staff_attendance", s).filter { inRange(it.str("for_day"), from, to) }

    private fun markStaffDay(s: Int, a: JsonObject) = coll("staff_attendance", s).upsert(a) { "${it.str("staff_id")}|${it.str("for_day")}" }

    // ---- uploads ------------------------------------------------------------------------------

    /** Keeps the uploaded file's bytes, serves them at the returned URL, and hands the URL to [store]. */
    private fun upload(c: Call, kind: String, store: (String) -> Unit = {}): String {
        val parts = multipart(c.raw, c.contentType)
        val part = parts.firstOrNull { it.filename != null } ?: parts.firstOrNull() ?: invalid("image" to "The file field is required.")
        val name = "$kind-${newId()}-" + (part.filename ?: "upload").replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[name] = part.bytes to (part.type?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: contentTypeOf(name))
        return "$baseUrl/files/$name".also(store)
    }

    private fun setOnStaff(id: String?, vararg kv: Pair<String, Any?>): (String) -> Unit {
        val st = anywhere("staff", id)?.second ?: fail(404, "Staff member not found")
        return { url -> kv.forEach { (k, v) -> st[k] = v ?: url } }
    }

    private fun setOnFranchisee(id: String?, vararg kv: Pair<String, Any?>): (String) -> Unit {
        val f = franchisee(id)
        return { url -> kv.forEach { (k, v) -> f[k] = v ?: url } }
    }

    // ---- assessments ---------------------------------------------------------------------------

    private fun responses(c: Call, kind: String, scope: Any?, who: String, whoParam: String, areaParam: String): List<JsonObject> {
        val area = c.q(areaParam)
        val ids = c.q(whoParam)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        // Each answer is read back joined with its question: the question's text and development area.
        val asked = seedList("${kind}_questions").associateBy { it.str("question_id") }
        return coll("responses", kind, scope).map { r ->
            r.deepCopy().also { o -> asked[o.str("question_id")]?.let { q -> listOf("question_text", "development_area_id", "development_area").forEach { o[it] = q.get(it) } } }
        }.filter { (area == null || it.str("development_area_id") == area) && (ids == null || it.str(who) in ids) }
    }

    private fun saveResponses(c: Call, kind: String, scope: Any?, who: String): JsonObject {
        val list = c.list()
        list.forEach { need(it, who, "question_id") }
        list.forEach { rsp ->
            if (rsp.str("created_at").isNullOrBlank()) rsp["created_at"] = now()
            coll("responses", kind, scope).upsert(rsp) { "${it.str(who)}|${it.str("question_id")}" }
        }
        return obj("message" to "Responses saved", "count" to list.size)
    }

    private fun questions(k: String, ag: Int?, area: String?) =
        seedList(k).filter { (ag == null || it.int("age_group_id") == ag) && (area == null || it.str("development_area_id") == area) }

    // ---- the route table ------------------------------------------------------------------------

    private fun route(method: String, pattern: String, public: Boolean = false, h: (Call) -> Any?) = Route(method, pattern, public, h)

    override val routes: List<Route> = listOf(
        // user and session
        route("POST", "/login", public = true) { c ->
            val b = c.obj(); need(b, "email", "password")
            val u = users.firstOrNull { it.str("email").equals(b.str("email")?.trim(), true) && it.str("password") == b.str("password") }
                ?: fail(422, "Invalid username or password") // not 401: the JDK HTTP client drops the body of a 401 answer to a streamed POST
            obj("token" to issueToken(u), "user" to publicUser(u))
        },
        route("POST", "/forgotpassword", public = true) { c ->
            val b = c.obj(); need(b, "email")
            users.firstOrNull { it.str("email").equals(b.str("email")?.trim(), true) } ?: fail(404, "We can't find a user with that email address.")
            "We have emailed your password reset link to ${b.str("email")?.trim()}."
        },
        route("PUT", "/change-password") { c ->
            val b = c.obj(); need(b, "old_password", "new_password", "confirm_password")
            val u = user(c)
            if (u.str("password") != b.str("old_password")) invalid("old_password" to "The old password is incorrect.")
            if (b.str("new_password")!!.length < 8) invalid("new_password" to "The new password must be at least 8 characters.")
            if (b.str("new_password") != b.str("confirm_password")) invalid("confirm_password" to "The confirm password and new password must match.")
            u["password"] = b.str("new_password")
            obj("message" to "Password changed successfully.")
        },
        route("GET", "/user-schools") { c -> user(c).get("school_ids")?.asJsonArray?.map { it.asInt }.orEmpty().filter { it in schools }.map(::showSchool) },
        route("POST", "/upload/contact-support-file") { c -> upload(c, "support") },

        // school
        route("GET", "/schools/{school}") { c -> showSchool(c.school) },
        route("PATCH", "/schools/{school}") { c ->
            val b = c.obj()
            b.list("schoolfees").forEach { f ->
                ageGroups(c.school).firstOrNull { it.int("id") == f.int("id") }?.let { g ->
                    f.int("fees")?.let { g["fees"] = it }
                    listOf("renewed_effective_date", "renewed_effective_fees").forEach { k -> f.str(k)?.let { g[k] = it } }
                }
            }
            schools.getValue(c.school).merge(b, "id", "schoolfees", "learner_by_gender")
            showSchool(c.school)
        },
        route("GET", "/schools/{school}/statics") { c ->
            statics.deepCopy().also { it["age_groups"] = ageGroups(c.school); it["school_classes"] = coll("classes", c.school) }
        },
        route("GET", "/schools/{school}/inventory") { c -> coll("inventory", c.school) },
        route("POST", "/schools/{school}/inventory") { c ->
            c.list().forEach { i ->
                val item = coll("inventory", c.school).byId(i.str("id")) ?: i.deepCopy().also { it["id"] = i.int("id") ?: newId(); coll("inventory", c.school).add(it) }
                listOf("remaining_quantity", "delivered_quantity").forEach { k -> i.int(k)?.let { item[k] = it } }
            }
            coll("inventory", c.school)
        },
        route("GET", "/schools/{school}/calendar") { c -> calendar(c.school) },
        route("POST", "/schools/{school}/calendar") { c ->
            val e = c.obj()
            need(e, "event", "fromDate")
            val cal = coll("calendar", c.school)
            val old = cal.byId(e.str("id"))
            // A seeded entry posted back by its id is that entry, which the seed owns: nothing to store.
            if (old == null && seed.o("calendar")?.list("holidays").orEmpty().byId(e.str("id")) != null) return@route calendar(c.school)
            e["id"] = old?.int("id") ?: newId()
            e["school_id"] = c.school
            e["is_school"] = 1
            if (e.str("toDate").isNullOrBlank()) e["toDate"] = e.str("fromDate")
            cal.upsert(e) { it.str("id") }
            calendar(c.school)
        },
        route("POST", "/event/{event}") { c ->
            val s = schools.keys.firstOrNull { s -> coll("calendar", s).removeIf { it.str("id") == c.p["event"] } } ?: fail(404, "Event not found")
            calendar(s)
        },
        route("GET", "/franchisee/{franchisee}") { c -> franchisee(c.p["franchisee"]) },
        route("PUT", "/franchisee/{franchisee}") { c -> franchisee(c.p["franchisee"]).also { it.merge(c.obj(), "id") } },
        route("POST", "/upload/franchisee-police-clearance-file/{franchisee}") { c ->
            upload(c, "police-clearance", setOnFranchisee(c.p["franchisee"], "police_clearance_document" to null, "police_clearance_status" to 1))
        },
        route("POST", "/upload/franchisee-signed-contract-file/{franchisee}") { c ->
            upload(c, "franchisee-contract", setOnFranchisee(c.p["franchisee"], "signed_contract" to null, "signed_contract_status" to 1))
        },
        route("POST", "/schools/{school}/support-request") { c ->
            val b = c.obj(); need(b, "title")
            b["id"] = newId(); b["school_id"] = c.school; b["created_at"] = now()
            coll("support", c.school).add(b); b
        },
        route("GET", "/schools/{school}/message") { c ->
            val topics = c.q("topics")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
            coll("messages").filter { it.str("topic") in topics }.sortedByDescending { it.str("send_at") }
        },
        route("GET", "/school/{school}/rating") { c -> seedList("ratings").onEach { it["school_id"] = c.school } },
        route("GET", "/school/{school}/registration-checklist-status") { c -> coll("checklist", c.school) },
        route("POST", "/school/{school}/add-update-registration-checklist") { c ->
            val list = coll("checklist", c.school)
            c.list().forEach { i ->
                val key = i.str("checklist_id") ?: i.str("id")
                val item = list.firstOrNull { (it.str("checklist_id") ?: it.str("id")) == key }
                    ?: i.deepCopy().also { it["id"] = i.int("id") ?: newId(); it["school_id"] = c.school; list.add(it) }
                item["is_checked"] = i.int("is_checked") ?: 0
            }
            list
        },
        route("GET", "/curriculum/school/{school}/age_group/{ageGroup}") { c ->
            // Age group 0 (the app sends it when none is chosen) means every age group.
            seedList("curriculum").filter { c.p["ageGroup"] == "0" || it.str("age_group_id") == c.p["ageGroup"] }.onEach { cur ->
                coll("curriculum_status", c.school).byId(cur.str("id"))?.let { cur["status"] = it.str("status") }
            }
        },
        route("GET", "/curriculum/id/{curriculum}") { c ->
            seed.o("curriculum_prep")?.get(c.p["curriculum"])?.asJsonArray ?: fail(404, "Curriculum item not found")
        },
        route("GET", "/nest-resources/{doc}/get-media-url") { c ->
            if (c.p["doc"] !in files) fail(404, "Document not found")
            obj("data" to "$baseUrl/files/${c.p["doc"]}")
        },
        route("POST", "/curriculum/{school}/{curriculum}/update") { c ->
            val id = c.p.getValue("curriculum")
            if (seedList("curriculum").byId(id) == null) fail(404, "Curriculum item not found")
            val st = obj("id" to id, "status" to "1") // "1" is done, as CurriculumViewHolder reads it
            coll("curriculum_status", c.school).upsert(st) { it.str("id") }
            obj("id" to newId(), "school_id" to c.school.toString(), "curriculum_id" to id, "status" to "1",
                "created_by" to c.userId, "created_at" to now(), "updated_at" to now())
        },
        route("GET", "/files/{name}", public = true) { c -> files[c.p["name"]]?.let { (b, t) -> Reply(200, b, t) } ?: fail(404, "File not found") },

        // business: targets, incomes, expenses and what is computed from them
        route("GET", "/schools/{school}/years/{year}/target-incomes") { c ->
            val y = c.p.getValue("year").toIntOrNull() ?: fail(404, "Unknown year")
            val months = c.q("month")?.toIntOrNull()?.let { it..it } ?: 1..12
            obj("incomes" to coll("target_incomes", c.school, y).filter { it.int("month") == null || it.int("month") in months },
                "expenses" to coll("target_expenses", c.school, y).filter { it.int("month") == null || it.int("month") in months })
        },
        route("POST", "/schools/{school}/years/{year}/target-incomes") { c ->
            val y = c.p.getValue("year").toIntOrNull() ?: fail(404, "Unknown year")
            val b = c.obj()
            val incomes = b.list("incomes")
            val expenses = b.list("expenses")
            (incomes + expenses).forEach { t -> t.int("month")?.let { if (it !in 1..12) invalid("month" to "The month must be between 1 and 12.") } }
            for ((kind, list) in listOf("target_incomes" to incomes, "target_expenses" to expenses)) {
                val months = list.map { it.int("month") }.toSet()
                coll(kind, c.school, y).removeIf { it.int("month") in months }
                list.forEach { it["id"] = newId(); it["year"] = y; it["school_id"] = c.school; it["amount"] = it.int("amount") ?: 0 }
                coll(kind, c.school, y).addAll(list)
            }
            obj("incomes" to coll("target_incomes", c.school, y), "expenses" to coll("target_expenses", c.school, y))
        },
        route("GET", "/schools/{school}/get-actual-income") { c -> yearIncome(c.school, yearOf(c).first) },
        route("GET", "/school/{school}/actual-expense") { c -> yearExpense(c.school, yearOf(c).first) },
        route("GET", "/schools/{school}/incomes") { c ->
            val (from, to) = YearMonth.now().let { it.atDay(1) to it.atEndOfMonth() }
            learners(c.school).map { l ->
                val paid = feesIn(c.school, l.str("id"), from, to)
                obj("learner_id" to l.str("id"), "first_name" to l.str("first_name"), "last_name" to l.str("last_name"),
                    "enroll_date" to l.str("enroll_date"), "start_date" to l.str("start_date"), "monthly_fee" to (l.int("fee") ?: 0),
                    "paid_amount" to r(paid.sumOf { it.num("amount_received") }), "amount_discounted" to r(paid.sumOf { it.num("amount_discounted") }),
                    "amount_due" to dueIn(c.school, l, from, to), "amount_received" to r(paid.sumOf { it.num("amount_received") }),
                    "received_on_date" to (paid.maxOfOrNull { it.str("received_on_date").orEmpty() } ?: ""),
                    "is_active" to l.int("is_active"), "is_temporary" to l.int("is_temporary"), "is_confirmed" to l.int("is_confirmed"),
                    "is_graduated" to l.int("is_graduated"), "is_special" to l.int("is_special"), "school_id" to c.school,
                    "age_group_id" to l.int("age_group_id"), "class_id" to l.str("class_id"))
            }
        },
        route("POST", "/learner-fees") { c ->
            val list = c.list().filter { it.num("amount_received") != 0.0 || it.num("amount_discounted") != 0.0 }
            if (list.isEmpty()) invalid("amount_received" to "The amount received field is required.")
            val owners = list.map { f -> anywhere("learners", f.str("learner_id")) ?: invalid("learner_id" to "The selected learner id is invalid.") }
            list.zip(owners).forEach { (f, owner) ->
                val (s, l) = owner
                coll("fees", s).add(obj("id" to newId(), "learner_id" to l.str("id"), "amount_received" to f.num("amount_received"),
                    "amount_discounted" to f.num("amount_discounted"), "received_on_date" to (isoDay(f.str("received_on_date"))?.takeIf { it.isNotBlank() } ?: today()),
                    "payment_mode" to f.str("payment_mode"), "school_id" to s))
                message("prod_LEARNER_PAYMENT_$s", "Fee received", "R${r(f.num("amount_received"))} received for ${l.str("first_name")} ${l.str("last_name").orEmpty()}".trim())
            }
            yearIncome(owners.first().first)
        },
        route("POST", "/schools/{school}/incomes") { c ->
            val list = c.list()
            list.forEach { need(it, "amount_received") }
            list.forEach { i ->
                coll("incomes", c.school).add(i.deepCopy().also {
                    it["id"] = newId(); it["school_id"] = c.school; it["income_type"] = i.str("income_type") ?: "Other"
                    it["received_on_date"] = isoDay(i.str("received_on_date"))?.takeIf { d -> d.isNotBlank() } ?: today()
                })
            }
            yearIncome(c.school)
        },
        route("GET", "/school/{school}/staff-salary") { c ->
            val (from, to) = YearMonth.now().let { it.atDay(1) to it.atEndOfMonth() }
            staff(c.school).map { st ->
                val paid = coll("salaries", c.school).filter { it.str("staff_id") == st.str("id") && inRange(it.str("date_paid"), from, to) }
                obj("staff_id" to st.str("id"), "first_name" to st.str("first_name"), "last_name" to st.str("last_name"),
                    "position_id" to st.int("position_id"), "contracted_salary" to st.int("contracted_salary"), "start_date" to st.str("start_date"),
                    "amount_paid" to r(paid.sumOf { it.num("amount_paid") }), "date_paid" to (paid.maxOfOrNull { it.str("date_paid").orEmpty() } ?: ""),
                    "amount_due" to max(0, (st.int("contracted_salary") ?: 0) - r(paid.sumOf { it.num("amount_paid") })),
                    "is_active" to st.int("is_active"), "is_confirmed" to st.int("is_confirmed"), "is_temporary" to st.int("is_temporary"))
            }
        },
        route("POST", "/school/{school}/staff-salary") { c ->
            val list = c.list().filter { it.num("amount_paid") != 0.0 }
            if (list.isEmpty()) invalid("amount_paid" to "The amount paid field is required.")
            list.forEach { if (staff(c.school).byId(it.str("staff_id")) == null) invalid("staff_id" to "The selected staff id is invalid.") }
            list.forEach { p ->
                coll("salaries", c.school).add(obj("id" to newId(), "staff_id" to p.str("staff_id"), "first_name" to p.str("first_name"),
                    "last_name" to p.str("last_name"), "amount_paid" to p.num("amount_paid"),
                    "date_paid" to (isoDay(p.str("date_paid"))?.takeIf { it.isNotBlank() } ?: today())))
            }
            yearExpense(c.school)
        },
        route("POST", "/school/{school}/school-expense") { c ->
            val list = c.list()
            list.forEach { need(it, "expense_type", "amount_paid") }
            list.forEach { e ->
                coll("expenses", c.school).add(e.deepCopy().also {
                    it["id"] = newId(); it["school_id"] = c.school
                    it["date_paid"] = isoDay(e.str("date_paid"))?.takeIf { d -> d.isNotBlank() } ?: today()
                })
            }
            yearExpense(c.school)
        },
        route("GET", "/school/{school}/get-income-statement") { c ->
            val d = day(c.q("from_date")) ?: LocalDate.now()
            val (a, t) = monthMoney(c.school, d.year, d.monthValue)
            obj("income" to incomeSummary(a, t), "expense" to expenseSummary(a, t))
        },
        route("GET", "/schools/{school}/years/{year}/months/{month}/get-income-and-expense-breakdown") { c ->
            breakdownDetail(c.school, c.p.getValue("year").toInt(), c.p.getValue("month").toInt().coerceIn(1, 12))
        },
        route("GET", "/schools/{school}/get-actual-school-fees") { c ->
            performance(c.school, c.q("year")?.toIntOrNull() ?: LocalDate.now().year, (c.q("month")?.toIntOrNull() ?: LocalDate.now().monthValue).coerceIn(1, 12))
        },
        route("GET", "/schools/{school}/get-average-of-non-standard-fee") { c ->
            feeSummary(c.school, c.q("year")?.toIntOrNull() ?: LocalDate.now().year, (c.q("month")?.toIntOrNull() ?: LocalDate.now().monthValue).coerceIn(1, 12))
        },
        route("GET", "/schools/{school}/get-fees-month-wise") { c ->
            (1..12).map { m ->
                val (a, t) = monthMoney(c.school, LocalDate.now().year, m)
                obj("month" to m, "incomes" to incomeSummary(a, t), "expenses" to expenseSummary(a, t))
            }
        },
        route("GET", "/schools/{school}/learner-count") { c ->
            val current = enrolled(c.school)
            obj("total_learners" to current.size, "age_group_breakdown" to ageGroups(c.school).map { g ->
                obj("age_group_id" to g.int("id"), "age_group" to g.str("age_group"), "min_age" to g.int("min_age"),
                    "no_of_learners" to current.count { it.int("age_group_id") == g.int("id") })
            })
        },

        // learners
        route("POST", "/schools/{school}/learners") { c -> val l = c.obj(); need(l, "first_name", "last_name"); enrol(c.school, l, false) },
        route("POST", "/schools/{school}/temporary-learner") { c -> val l = c.obj(); need(l, "first_name"); enrol(c.school, l, true) },
        route("GET", "/schools/{school}/learners/find") { c ->
            val name = c.q("name")?.lowercase()
            learners(c.school).filter { l ->
                val n = listOf("first_name", "middle_name", "last_name").map { l.str(it).orEmpty() }
                (name == null || n.joinToString(" ").lowercase().contains(name) || "${n[0]} ${n[2]}".lowercase().contains(name)) &&
                    (c.q("ageGroup") == null || l.str("age_group_id") == c.q("ageGroup")) && (c.q("class") == null || l.str("class_id") == c.q("class"))
            }.map { showLearner(c.school, it) }
        },
        route("GET", "/schools/{school}/learners/{learner}") { c -> showLearner(c.school, learner(c.school, c.p["learner"])) },
        route("PUT", "/schools/{school}/learners/{learner}") { c ->
            val l = learner(c.school, c.p["learner"])
            val b = c.obj()
            val before = l.int("fee") to l.str("effective_fee_date")
            if (b.has("first_name")) need(b, "first_name")
            l.merge(b, "id", "age_group", "class", "age_group_id", "class_id")
            b.str("age_group_id")?.let { l["age_group_id"] = b.int("age_group_id") } ?: b.o("age_group")?.int("id")?.let { l["age_group_id"] = it }
            (b.str("class_id") ?: b.o("class")?.str("id"))?.let { klass(c.school, it); l["class_id"] = it }
            normaliseLearner(c.school, l)
            if ((l.int("fee") to l.str("effective_fee_date")) != before) feeHistory(l)
            showLearner(c.school, l)
        },
        route("PUT", "/schools/{school}/learners/{learner}/activate") { c ->
            learner(c.school, c.p["learner"]).apply { this["is_active"] = 1; remove("leaving_reason"); remove("leaving_date") }
            obj("message" to "Learner activated")
        },
        route("POST", "/schools/{school}/learners/{learner}/mark-as-left") { c ->
            val b = c.obj(); need(b, "reason", "leaving_date")
            learner(c.school, c.p["learner"]).apply { this["is_active"] = 0; this["leaving_reason"] = b.str("reason"); this["leaving_date"] = isoDay(b.str("leaving_date")) }
            obj("message" to "Learner marked as left")
        },
        route("GET", "/parent/{parent}/children") { c ->
            val email = users.firstOrNull { it.str("id") == c.p["parent"] }?.str("email") ?: fail(404, "Parent not found")
            schools.keys.flatMap { s -> learners(s).filter { l -> l.list("caregivers").any { it.str("email_address").equals(email, true) } }.map { showLearner(s, it) } }
        },
        route("POST", "/upload-image") { c -> upload(c, "image") },
        route("POST", "/upload/learners-profile-image/{learner}") { c ->
            val l = anywhere("learners", c.p["learner"])?.second ?: fail(404, "Learner not found")
            upload(c, "learner") { l["photo_url"] = it }
        },
        route("GET", "/schools/{school}/classes/{class}/attendance/learners/{learner}") { c ->
            val (from, to) = range(c)
            coll("learner_attendance", c.school).filter { it.str("learner_id") == c.p["learner"] && inRange(it.str("day"), from, to) }
                .sortedBy { it.str("day") }.map { showAttendance(c.school, it) }
        },
        route("GET", "/schools/{school}/learner-payment-record") { c ->
            val id = c.q("learner_id")
            (if (id == null) learners(c.school) else listOf(learner(c.school, id))).map { paymentRecord(c.school, it) }
        },
        route("GET", "/learners/{learner}/learner-fee-history") { c ->
            anywhere("learners", c.p["learner"]) ?: fail(404, "Learner not found")
            coll("fee_history").filter { it.str("learner_id") == c.p["learner"] }.sortedBy { it.str("effective_fee_date") }
        },

        // classes
        route("POST", "/schools/{school}/classes") { c ->
            val b = c.obj(); need(b, "name")
            val classes = coll("classes", c.school)
            if (classes.any { it.str("name").equals(b.str("name")?.trim(), true) }) invalid("name" to "The name has already been taken.")
            val k = obj("id" to (b.str("id")?.takeIf { it.isNotBlank() && classes.byId(it) == null } ?: newId().toString()),
                "name" to b.str("name")?.trim(), "description" to b.str("description"), "school_id" to c.school)
            classes.add(k); k
        },
        route("PUT", "/schools/{school}/classes/{class}/rename") { c ->
            val b = c.obj(); need(b, "name")
            val k = klass(c.school, c.p["class"])
            if (coll("classes", c.school).any { it !== k && it.str("name").equals(b.str("name")?.trim(), true) }) invalid("name" to "The name has already been taken.")
            k["name"] = b.str("name")?.trim()
            b.str("description")?.let { k["description"] = it }
            k
        },
        route("PUT", "/schools/{school}/classes/{class}/move-to-next-age-group") { c ->
            klass(c.school, c.p["class"])
            val order = ageGroups(c.school).sortedBy { it.int("min_age") }.map { it.int("id") }
            val moved = learners(c.school).filter { it.str("class_id") == c.p["class"] && it.int("is_active") == 1 }.onEach { l ->
                order.getOrNull(order.indexOf(l.int("age_group_id")) + 1)?.let { l["age_group_id"] = it }
            }
            obj("message" to "Class moved to the next age group", "count" to moved.size)
        },
        route("PUT", "/schools/{school}/classes/{class}/move-learners") { c ->
            klass(c.school, c.p["class"])
            val ls = c.list().map { learner(c.school, it.str("id")) }
            ls.forEach { it["class_id"] = c.p["class"] }
            obj("message" to "Learners moved", "count" to ls.size)
        },
        route("PUT", "/schools/{school}/age-group/{ageGroup}/move-learners") { c ->
            val ag = ageGroups(c.school).firstOrNull { it.str("id") == c.p["ageGroup"] } ?: fail(404, "Age group not found")
            val ls = c.list().map { learner(c.school, it.str("id")) }
            ls.forEach { it["age_group_id"] = ag.int("id") }
            obj("message" to "Learners moved", "count" to ls.size)
        },
        route("PUT", "/schools/{school}/mark-learners-asgraduate") { c ->
            val ls = c.list().map { learner(c.school, it.str("id")) }
            ls.forEach { it["is_graduated"] = 1; it["is_active"] = 0; it["leaving_reason"] = "Graduated"; it["leaving_date"] = today() }
            obj("message" to "Learners marked as graduated", "count" to ls.size)
        },
        route("POST", "/schools/{school}/classes/{class}/attendance") { c ->
            klass(c.school, c.p["class"])
            val list = c.list()
            list.forEach { need(it, "learner_id", "day") }
            list.forEach { a ->
                a["class_id"] = c.p["class"]; a["day"] = isoDay(a.str("day")); if (a.int("attend") == null) a["attend"] = 1
                coll("learner_attendance", c.school).upsert(a) { "${it.str("learner_id")}|${it.str("day")}" }
            }
            list.map { it.str("day") }.distinct().forEach { d ->
                message("prod_LEARNER_ATTENDANCE_${c.school}", "Attendance taken",
                    "${klass(c.school, c.p["class"]).str("name")}: ${list.count { it.str("day") == d && it.int("attend") == 1 }} of ${list.count { it.str("day") == d }} present on $d")
            }
            obj("message" to "Attendance recorded", "count" to list.size)
        },
        route("GET", "/schools/{school}/classes/{class}/attendance") { c ->
            val (from, to) = range(c)
            coll("learner_attendance", c.school).filter { it.str("class_id") == c.p["class"] && inRange(it.str("day"), from, to) }
                .sortedBy { it.str("day") }.map { showAttendance(c.school, it) }
        },
        route("GET", "/schools/{school}/classes/{class}/attendance/learners") { c ->
            val (from, to) = range(c)
            coll("learner_attendance", c.school).filter { it.str("class_id") == c.p["class"] && inRange(it.str("day"), from, to) }
                .groupBy { it.str("day").orEmpty() }.toSortedMap().map { (d, l) ->
                    obj("class_id" to c.p["class"], "day" to d, "total_attendance" to l.count { it.int("attend") == 1 })
                }
        },

        // staff
        route("POST", "/schools/{school}/staff") { c -> val st = c.obj(); need(st, "first_name", "last_name"); newStaff(c.school, st, false) },
        route("POST", "/schools/{school}/temporary-staff") { c -> newStaff(c.school, c.obj(), true) },
        route("GET", "/schools/{school}/staff") { c -> staff(c.school) },
        route("GET", "/schools/{school}/staff/{staff}") { c -> staffMember(c.school, c.p["staff"]) },
        route("PUT", "/schools/{school}/staff/{staff}") { c ->
            val b = c.obj()
            if (b.has("first_name")) need(b, "first_name")
            staffMember(c.school, c.p["staff"]).also { it.merge(b, "id"); normaliseStaff(c.school, it) }
        },
        route("POST", "/schools/{school}/staff/{staff}/exit-staff") { c ->
            val st = staffMember(c.school, c.p["staff"])
            val list = c.list()
            list.forEach { need(it, "leaving_date") }
            list.forEach { coll("staff_left", c.school).add(it.deepCopy().also { e -> e["staff_id"] = st.str("id"); e["leaving_date"] = isoDay(it.str("leaving_date")) }) }
            st["is_active"] = 0
            list.firstOrNull()?.let { st["leaving_date"] = isoDay(it.str("leaving_date")); st["leaving_reason_id"] = it.str("reason_id") }
            obj("message" to "Staff member exited")
        },
        route("POST", "/upload/staff-profile-image/{staff}") { c -> upload(c, "staff-photo", setOnStaff(c.p["staff"], "photo_url" to null)) },
        route("POST", "/upload/staff-contract-file/{staff}") { c -> upload(c, "staff-contract", setOnStaff(c.p["staff"], "signed_contract" to null, "signed_contract_status" to 1)) },
        route("POST", "/upload/staff-form11-file/{staff}") { c -> upload(c, "staff-form11", setOnStaff(c.p["staff"], "form_11" to null)) },
        route("POST", "/upload/staff-qualification-file/{staff}") { c -> upload(c, "staff-qualification", setOnStaff(c.p["staff"], "qualification_document" to null)) },
        route("POST", "/schools/{school}/staff_attendance") { c ->
            val list = c.list()
            list.forEach { need(it, "staff_id", "for_day") }
            list.forEach { a ->
                staffMember(c.school, a.str("staff_id"))
                markStaffDay(c.school, obj("staff_id" to a.str("staff_id"), "first_name" to a.str("first_name"), "last_name" to a.str("last_name"),
                    "for_day" to isoDay(a.str("for_day")), "attended" to (a.int("attended") ?: 1), "for_day_reason" to a.str("for_day_reason").orEmpty()))
                val past = a.str("previous_working_day")
                if (!past.isNullOrBlank() && a.int("previous_working_day_attended") != null)
                    markStaffDay(c.school, obj("staff_id" to a.str("staff_id"), "first_name" to a.str("first_name"), "last_name" to a.str("last_name"),
                        "for_day" to isoDay(past), "attended" to a.int("previous_working_day_attended"), "for_day_reason" to a.str("previous_working_day_reason").orEmpty()))
            }
            obj("message" to "Attendance recorded", "count" to list.size)
        },
        route("GET", "/schools/{school}/staff_attendance") { c ->
            val (from, to) = range(c)
            val days = staffDays(c.school, from, to)
            fun withStaff(a: JsonObject, st: JsonObject) = a.also {
                for (k in listOf("is_active", "is_confirmed", "is_temporary", "start_date")) it[k] = st.get(k)
                it["first_name"] = st.str("first_name"); it["last_name"] = st.str("last_name")
                // the previous working day (Mon-Fri) and how it was marked, when it was
                var past = day(it.str("for_day"))?.minusDays(1)
                while (past != null && past.dayOfWeek.value > 5) past = past.minusDays(1)
                coll("staff_attendance", c.school).firstOrNull { p -> p.str("staff_id") == st.str("id") && p.str("for_day") == past.toString() }?.let { p ->
                    it["previous_working_day"] = past.toString()
                    it["previous_working_day_attended"] = p.int("attended")
                    it["previous_working_day_reason"] = p.str("for_day_reason").orEmpty()
                }
            }
            // staff with no record in the range: a one-day range's row is for that day, a longer range's for no day
            days.sortedBy { it.str("for_day") }.mapNotNull { a -> staff(c.school).byId(a.str("staff_id"))?.let { withStaff(a.deepCopy(), it) } } +
                staff(c.school).filter { st -> days.none { it.str("staff_id") == st.str("id") } }
                    .map { withStaff(obj("staff_id" to it.str("id"), "for_day" to if (from == to) from.toString() else "", "for_day_reason" to ""), it) }
        },
        route("GET", "/schools/{school}/attendance/staff") { c ->
            val (from, to) = range(c)
            staffDays(c.school, from, to).groupBy { it.str("for_day").orEmpty() }.toSortedMap().map { (d, l) ->
                obj("day" to d, "total_attendance" to l.count { it.int("attended") == 1 })
            }
        },
        route("PUT", "/staff/{staff}/staff_attendance_reason") { c ->
            val b = c.obj(); need(b, "reason", "day")
            val (s, st) = anywhere("staff", c.p["staff"]) ?: fail(404, "Staff member not found")
            val d = isoDay(b.str("day"))
            val rec = coll("staff_attendance", s).firstOrNull { it.str("staff_id") == st.str("id") && it.str("for_day") == d }
                ?: obj("staff_id" to st.str("id"), "first_name" to st.str("first_name"), "last_name" to st.str("last_name"), "for_day" to d).also { markStaffDay(s, it) }
            rec["attended"] = 0; rec["for_day_reason"] = b.str("reason")
            rec
        },
        route("GET", "/staff/reasons-for-exit") { _ -> seedList("reasons_for_exit") },
        route("GET", "/staff/{staff}/percentage-attendance") { c ->
            val (s, st) = anywhere("staff", c.p["staff"]) ?: fail(404, "Staff member not found")
            val days = coll("staff_attendance", s).filter { it.str("staff_id") == st.str("id") }
            (if (days.isEmpty()) 0 else (100.0 * days.count { it.int("attended") == 1 } / days.size).roundToInt()).toString()
        },
        route("GET", "/staff/{staff}/percentage-modules-attendance") { c ->
            anywhere("staff", c.p["staff"]) ?: fail(404, "Staff member not found")
            obj("data" to (seed.o("modules_attendance")?.num(c.p.getValue("staff")) ?: 0.0))
        },

        // assessments
        route("GET", "/assessment/{type}") { c -> seed.o("assessment_areas")?.get(c.p["type"])?.asJsonArray ?: fail(404, "Unknown assessment type") },
        route("GET", "/assessment/questions") { c -> questions("staff_questions", null, c.q("development_area")) },
        route("GET", "/assessment/responses") { c -> responses(c, "staff", null, "staff_id", "staffs", "development_area_id") },
        route("POST", "/assessment/responses") { c -> saveResponses(c, "staff", null, "staff_id") },
        route("GET", "/assessment/age-group/{ag}/questions") { c -> questions("learner_questions", c.p["ag"]?.toIntOrNull(), c.q("development_area_id")) },
        route("GET", "/assessment/age-group/{ag}/responses") { c -> responses(c, "learner", c.p["ag"], "learner_id", "learners", "development_area_id") },
        route("POST", "/assessment/age-group/{ag}/responses") { c -> saveResponses(c, "learner", c.p["ag"], "learner_id") },
        route("GET", "/assessment/age-group/{ag}/competencies") { c -> questions("competency_questions", c.p["ag"]?.toIntOrNull(), null) },
        route("GET", "/assessment/age-group/{ag}/competencies-responses") { c -> responses(c, "competency", c.p["ag"], "learner_id", "learners", "-") },
        route("POST", "/assessment/age-group/{ag}/competencies-responses") { c -> saveResponses(c, "competency", c.p["ag"], "learner_id") },
        route("GET", "/basket-items/{ag}") { c -> seed.o("basket_items")?.get(c.p["ag"])?.asJsonArray ?: emptyList<Any>() },
        route("POST", "/schools/{school}/assessment/{assessment}/prepare-assessment") { c ->
            val p = obj("school_id" to c.school, "assessment_id" to c.p["assessment"]?.toIntOrNull(), "is_prepared" to ((c.body as? JsonObject)?.str("is_prepared")?.toBoolean() ?: true), "prepared_at" to now())
            coll("prepared", c.school).upsert(p) { it.str("assessment_id") }; p
        },
        route("POST", "/share-assessment") { c ->
            val b = c.obj(); need(b, "teacher_id")
            b["id"] = newId(); if (b.str("shared_at").isNullOrBlank()) b["shared_at"] = now()
            coll("shares").add(b); b
        },
        route("GET", "/share-assessment") { c ->
            val ids = c.q("staffs")?.split(',')?.map { it.trim() }.orEmpty()
            if (coll("shares").none { it.str("teacher_id") in ids }) fail(404, "No shared assessment")
            coll("responses", "staff", null).filter { it.str("staff_id") in ids }
        },
        route("POST", "/assessment-comments/{assessment}") { c ->
            val b = c.obj(); need(b, "comments")
            val list = coll("comments", c.p["assessment"])
            b["id"] = list.firstOrNull { it.str("learner_id") == b.str("learner_id") && it.str("staff_id") == b.str("staff_id") }?.int("id") ?: newId()
            list.upsert(b) { "${it.str("learner_id")}|${it.str("staff_id")}" }; b
        },
        route("GET", "/assessment-comments/{assessment}") { c ->
            coll("comments", c.p["assessment"]).lastOrNull { x ->
                (c.q("learner_id") == null || x.str("learner_id") == c.q("learner_id")) && (c.q("staff_id") == null || x.str("staff_id") == c.q("staff_id"))
            } ?: fail(400, "No comment found")
        },
    )
}
