/*
 * Advances a progress bar and a percentage label by one step every 600 ms while the fragment is
 * resumed, and stops once the count reaches 100. Ticks are produced on the computation scheduler
 * and applied on the main thread. Pausing clears the subscription and resuming starts a new one
 * from the current count, because the count lives in the fragment and not in the stream. The views
 * are dropped in onDestroyView, so later ticks only touch nulls.
 */
package app.addnewdevice

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.AddNewDeviceProgressBinding
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

/**
 * ProgressFragment creates and loads progress UI with progress status.
 */
class ProgressFragment : Fragment() {

    private var progressBar: ProgressBar? = null
    private var percentText: TextView? = null
    private var progress: Int = 0
    private lateinit var viewModel: DeviceBinder
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = AddNewDeviceProgressBinding.inflate(inflater, container, false)
        progressBar = binding.progressBar
        percentText = binding.percentText
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onDestroyView() {
        progressBar = null
        percentText = null
        super.onDestroyView()
    }

    override fun onPause() {
        // clear rather than dispose keeps the container usable for the next onResume; dispose is
        // left to onDestroy.
        disposables.clear()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        disposables.add(
            Observable.interval(600L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .takeWhile { progress < 100 }
                .observeOn(AndroidSchedulers.mainThread())
                // Errors end the ticking with a -1 marker
                .onErrorResumeNext { _: Throwable -> Observable.just(-1L) }
                .subscribeBy(onNext = {
                    if (it != -1L) {
                        onTick()
                    }
                })
        )
    }

    @SuppressLint("SetTextI18n")
    private fun onTick() {
        progressBar?.progress = progress
        // The label shows the value before it is incremented. The first tick shows 0% with the bar
        // at 0, and takeWhile sees 100 only after the hundredth tick, which shows 99%.
        percentText?.text = "${progress++}%"
    }
}
