package com.zendelix.vertxrx;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class RxJavas {

    public static void main(String[] args) {
        // Emits 0 once after 1 s on a daemon thread; toBlocking holds main until then, else the JVM
        // exits first and it never prints.
        Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .toBlocking().subscribe(item -> System.out.println("----" + item));

        Observable.range(1,100).subscribe(item -> System.out.println(item));
    }

}
