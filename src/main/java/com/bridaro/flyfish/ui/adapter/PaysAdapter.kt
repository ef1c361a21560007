/*
 * Lists payment packages from one Pays object, works out per-month, original, total and discount
 * figures for each, and tracks one selected package. The count and every bind read pays.payment,
 * so that list must be non-null. A row click calls setSelectPay, which stores the choice, reports
 * it to OnPayListener and redraws the old and new rows so only one shows as selected.
 */
package com.bridaro.flyfish.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ItemPackageBinding
import com.bridaro.flyfish.entity.Pays
import java.math.BigDecimal

class PaysAdapter(val pays: Pays, private val listener: OnPayListener) :
    RecyclerView.Adapter<PaysAdapter.PayHolder>() {
    private var selectPay: Pays.Payment? = null
    /**
     * Row last selected, kept so its highlight can be cleared when another row is chosen; starts
     * at 0.
     */
    private var selectPosition = 0

    interface OnPayListener {
        fun onPay(payment: Pays.Payment?)
    }


    /**
     * Preselects the first package, so the listener receives it during construction, before any
     * click.
     */
    init {
        if (pays.payment!!.isNotEmpty()) {
            setSelectPay(pays.payment?.get(0), 0)
        }
    }

    fun setSelectPay(selectPay: Pays.Payment?, position: Int) {
        this.selectPay = selectPay
        listener.onPay(this.selectPay)
        // The new row is redrawn first, then the old one, and only then is selectPosition
        // overwritten; swapping the last two steps would lose the row whose highlight must be
        // cleared.
        notifyItemChanged(position)
        notifyItemChanged(selectPosition)
        selectPosition = position
    }

    private fun isSelect(payment: Pays.Payment?) = payment == selectPay


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PayHolder {
        val binding =
            ItemPackageBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        return PayHolder(binding, this)
    }

    override fun onBindViewHolder(holder: PayHolder, position: Int) {
        holder.bind(pays.payment?.get(position))
    }

    override fun getItemCount(): Int {
        return pays.payment!!.size
    }

    class PayHolder(private val binding: ItemPackageBinding, private val adapter: PaysAdapter) :
        RecyclerView.ViewHolder(binding.root) {
        private val colors =
            arrayOf(R.color.red_2, R.color.red_2, R.color.red_2, R.color.red_2)

        @SuppressLint("SetTextI18n")
        fun bind(data: Pays.Payment?) {
            val base = adapter.pays.base
            // Per-month price is amount divided by mons, rounded half-up to one decimal; amount 60
            // over 3 months gives 20.0, shown as 20.
            val originPrice = BigDecimal.valueOf(data!!.amount.toDouble())
                .divide(BigDecimal.valueOf(data.mons.toLong()), 1, BigDecimal.ROUND_HALF_UP)
            val bigBase = BigDecimal.valueOf(base)
            binding.originalPrice.text = String.format(
                itemView.context.getString(R.string.original_price),
                bigBase.multiply(BigDecimal(data.mons)).stripTrailingZeros().toPlainString()
            )
            binding.originalPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG //中划线
            // The package name receives mons times 30, so 3 months becomes 90.
            binding.packageName.text =
                String.format(binding.root.context.getString(R.string.pay_name), data.mons * 30)
            binding.discountPrice.text = originPrice.stripTrailingZeros().toPlainString()
            binding.totalPrice.text = String.format(
                itemView.context.getString(R.string.total_price),
                originPrice.multiply(BigDecimal(data.mons)).stripTrailingZeros().toPlainString()
            )
            binding.rlContent.isSelected = adapter.isSelect(data)
            binding.rlContent.setOnClickListener {
                adapter.setSelectPay(
                    data,
                    adapterPosition
                )
            }
            // Clamps to 3, so rows past the fourth reuse the last colour instead of reading beyond
            // the four-entry array.
            val index =
                if (adapterPosition > 3) 3 else adapterPosition
            binding.discount.setBackgroundColor(
                binding.root.context.resources.getColor(
                    colors[index]
                )
            )
            // Discount is per-month price over base to two decimals, times ten: with base 25 and
            // 20 per month, 20/25 = 0.80, times 10 gives 8.
            val discount = originPrice.divide(bigBase, 2, BigDecimal.ROUND_HALF_EVEN)
                .multiply(BigDecimal(10))
                .stripTrailingZeros().toPlainString()
            binding.discount.text =
                itemView.context.getString(R.string.discount_info, discount)
        }
    }
}
