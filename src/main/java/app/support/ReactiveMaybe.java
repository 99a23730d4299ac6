package app.support;

import b.Strings;

import io.reactivex.internal.operators.maybe.MaybeCallbackObserver;
import io.reactivex.internal.operators.maybe.MaybeSubscribeOn;

import java.io.File;
import java.util.Objects;

import jcifs.dcerpc.ndr.NdrException;

import k5.DataSink;
import n4.Observer;
import n4.Scheduler;
import p4.Disposable;
import q0.Capability;
import q4.Consumer;
import s4.Functions;
import u4.BlockingObserver;

public abstract class ReactiveMaybe {

    public static ReactiveMaybe instance;

    public abstract String getLabel();

    public abstract boolean canHandle(Capability capability);



    public abstract void subscribeActual(final Observer observer);

    public Object blockingGet() {
        final BlockingObserver blockingObserver = new BlockingObserver();
        subscribe(blockingObserver);
        return blockingObserver.blockingGet();
    }

    public void subscribe(final Observer observer) {
        Objects.requireNonNull(observer, "observer is null");
        try {
            this.subscribeActual(observer);
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable t) {
            Strings.throwIfFatal(t);
            final NullPointerException initCause = new NullPointerException("subscribeActual failed");
            initCause.initCause(t);
            throw initCause;
        }
    }

    public Disposable subscribe(final Consumer consumer, final Consumer consumer2) {
        final MaybeCallbackObserver maybeCallbackObserver = new MaybeCallbackObserver(
                consumer,
                consumer2,
                Functions.EMPTY_ACTION
        );
        this.subscribe(maybeCallbackObserver);
        return maybeCallbackObserver;
    }

    public ReactiveMaybe subscribeOn(final Scheduler scheduler) {
        Objects.requireNonNull(scheduler, "scheduler is null");
        return new MaybeSubscribeOn(this, scheduler);
    }

    public abstract void decode(DataSink decoder);

    public abstract void encode(DataSink encoder) throws NdrException;

    public abstract File getStorageDir();

    public abstract File getTempDir();


    public abstract File getExternalDir();

    public abstract File getDataDir();
}
