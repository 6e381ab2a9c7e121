// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.logging;

/** A logger; messages take {} placeholders filled by the arguments in order. */
public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}
