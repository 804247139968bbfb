/*
 * Binds a fixed list of MatchSummary rows into a RecyclerView. onCreateViewHolder inflates
 * item_match, and VH caches the row's three text views. onBindViewHolder then fills a title, a
 * time label from MatchTimeFormat and a stats line, and sends taps on the whole row to onClick
 * with that item.
 */
package me.minebex.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.minebex.app.R
import me.minebex.app.network.MatchSummary

class MatchAdapter(
    private val items: List<MatchSummary>,
    private val onClick: (MatchSummary) -> Unit,
) : RecyclerView.Adapter<MatchAdapter.VH>() {

    /**
     * Looks the views up once per inflated row; the !! makes a layout missing any of these ids
     * fail when the holder is created, not at bind time.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById<TextView>(R.id.tvTitle)!!
        val whenText: TextView = v.findViewById<TextView>(R.id.tvWhen)!!
        val sub: TextView = v.findViewById<TextView>(R.id.tvSub)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still applies the layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        holder.title.text = m.title ?: "경기"
        // 날짜 + 트래킹 시간대 (실제 뛴 시작시각~종료시각)
        val whenLabel = MatchTimeFormat.whenLabel(m)
        // An empty label means no start time could be parsed, so the line is removed with GONE;
        // VISIBLE is set back because holders are recycled.
        if (whenLabel.isEmpty()) {
            holder.whenText.visibility = View.GONE
        } else {
            holder.whenText.visibility = View.VISIBLE
            holder.whenText.text = whenLabel
        }
        // Missing stats print as zero, e.g. "거리 0.0km · 최고 0.0km/h · 스프린트 0 · 고속 0".
        holder.sub.text =
            "거리 ${m.distanceKm ?: 0.0}km · 최고 ${m.maxSpeedKmh ?: 0.0}km/h · 스프린트 ${m.sprintCount ?: 0} · 고속 ${m.hsrCount ?: 0}"
        // Set on every bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener { onClick(m) }
    }
}
