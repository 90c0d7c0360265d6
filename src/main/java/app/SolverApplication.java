package app;

import android.app.Application;

import fenravik.WordValidator;

/**
 * An Application that holds the solver, so that library code reaches it from any context.
 */
public abstract class SolverApplication extends Application {
    /**
     * Each concrete application supplies the one solver that library code reaches through it.
     */
    public abstract WordValidator getSolver();
}
