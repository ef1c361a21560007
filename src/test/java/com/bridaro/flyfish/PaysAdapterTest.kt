/*
 * Checks the texts PaysAdapter puts in each row for a base of 40 a month and plans of 1, 3 and 12
 * months. RecyclerView creates no children until layout, so row measures and lays the list out at
 * 2000×2000 before returning the child at that position.
 */
package com.bridaro.flyfish

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.entity.Pays
import com.bridaro.flyfish.ui.adapter.PaysAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaysAdapterTest {
    private val pays = Pays().apply {
        base = 40.0
        payment = listOf(plan(1, 38.0), plan(3, 99.0), plan(12, 320.0))
    }
    private val list = RecyclerView(RuntimeEnvironment.getApplication()).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = PaysAdapter(pays, object : PaysAdapter.OnPayListener {
            override fun onPay(payment: Pays.Payment?) {}
        })
    }

    private fun plan(mons: Int, amount: Double) = Pays.Payment().also { it.mons = mons; it.amount = amount }

    private fun row(position: Int): View {
        val exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 2000, 2000)
        return list.getChildAt(position)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pricesFollowTheRoundingRules() {
        // 99 / 3 = 33.0 a month; 33.0 / 40 = 0.825, HALF_EVEN to 0.82.
        val three = row(1)
        // The 3-month plan is labelled 90 days, at 30 days a month.
        assertEquals("90天会员", three.text(R.id.package_name))
        assertEquals("33", three.text(R.id.discount_price))
        // Original price is the base times the months: 40 × 3 = 120.
        assertEquals("原价¥120", three.text(R.id.original_price))
        assertEquals("总价¥99", three.text(R.id.total_price))
        // The ratio 0.82 is shown in tenths as 8.2折.
        assertEquals("8.2折", three.text(R.id.discount))
        // 320 / 12 = 26.67 HALF_UP to 26.7 a month; the total comes from that: 26.7 × 12 = 320.4.
        val twelve = row(2)
        assertEquals("26.7", twelve.text(R.id.discount_price))
        assertEquals("原价¥480", twelve.text(R.id.original_price))
        assertEquals("总价¥320.4", twelve.text(R.id.total_price))
        // 26.7 / 40 = 0.6675, which rounds to 0.67 and is shown as 6.7折.
        assertEquals("6.7折", twelve.text(R.id.discount))
    }
}
