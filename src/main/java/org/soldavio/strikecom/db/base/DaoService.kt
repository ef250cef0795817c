/*
 * Base for services that run RxJava Completable and Observable sources on the IO scheduler and
 * deliver their results on the Android main thread. All subscriptions go into one
 * CompositeDisposable. Each new subscription clears the earlier ones first, so only the latest
 * stays live, and onStop clears the container as well.
 */
package org.soldavio.strikecom.db.base

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

abstract class DaoService {

    private val subscriptions: CompositeDisposable by lazy { CompositeDisposable() }

    protected fun addSubscription(subscription: Disposable) {
        onStop()
        subscriptions.add(subscription)
    }


   protected fun runCompletable(
      fl: Completable,
      action: Action? = null,
      consumer: Consumer<Throwable>? = null,
   ) {
      // A missing callback becomes a no-op, so when no consumer is passed an error is dropped
      // here.
      val disposable = fl.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(
            action?:Action { },
            consumer?:Consumer { },
         )
      addSubscription(disposable)
   }

   protected fun <T> runObservable(
      fl: Observable<T>,
      consumer: Consumer<T>? = null,
      errorConsumer: Consumer<Throwable>? = null,
   ) {
      val disposable = fl.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(
            consumer?:Consumer{ },
            errorConsumer?:Consumer{ },
         )
      addSubscription(disposable)
   }

   // The forms the services call: run(source, ...), source.run(...) and source.runCompletable(...).
   protected fun <T> run(fl: Observable<T>, consumer: Consumer<T>? = null) = runObservable(fl, consumer)
   protected fun run(fl: Completable, action: Action? = null) = runCompletable(fl, action)
   /**
    * The JVM names must differ because an extension's receiver compiles to a first parameter,
    * which would produce run(Observable, Consumer) twice; the same clash applies to runCompletable
    * below.
    */
   @JvmName("runOn")
   protected fun <T> Observable<T>.run(consumer: Consumer<T>? = null) = runObservable(this, consumer)
   @JvmName("runOn")
   protected fun Completable.run(action: Action? = null) = runCompletable(this, action)
   @JvmName("runCompletableOn")
   protected fun Completable.runCompletable(action: Action? = null, consumer: Consumer<Throwable>? = null) =
      runCompletable(this, action, consumer)

   fun onStop() {
        // clear disposes the held subscriptions but leaves the container usable, unlike dispose.
        subscriptions.clear()
    }
}
