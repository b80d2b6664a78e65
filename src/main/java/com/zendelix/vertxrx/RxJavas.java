package com.zendelix.vertxrx;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class RxJavas {

    public static void main(String[] args) {
        // Emits 0 once after 1 s off the main thread, so the JVM may exit before it prints.
        Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribe(item -> System.out.println("----" + item));

        Observable.range(1,100).subscribe(item -> System.out.println(item));
    }

}
