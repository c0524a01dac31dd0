/*
 * Three-state project lifecycle: each constant says which lifecycle call may run from it and which
 * state comes next, cycling STOPPED, INITIALIZE, INITIALIZED and back to STOPPED.
 */
package org.mule.weave.extension.plugin.project;

public enum ProjectLifeCycleState {
    INITIALIZE {
        @Override
        public boolean canBeInitialize() {
            return false;
        }

        @Override
        public boolean canBeInitialized() {
            return true;
        }

        @Override
        public boolean canBeStopped() {
            return true;
        }

        @Override
        public ProjectLifeCycleState nextState() {
            return INITIALIZED;
        }
    },
    INITIALIZED {
        @Override
        public boolean canBeInitialize() {
            return false;
        }

        @Override
        public boolean canBeInitialized() {
            return false;
        }

        @Override
        public boolean canBeStopped() {
            return true;
        }

        @Override
        public ProjectLifeCycleState nextState() {
            return STOPPED;
        }
    },
    STOPPED {
        @Override
        public boolean canBeInitialize() {
            return true;
        }

        @Override
        public boolean canBeInitialized() {
            return false;
        }

        @Override
        public boolean canBeStopped() {
            return false;
        }

        @Override
        public ProjectLifeCycleState nextState() {
            return INITIALIZE;
        }
    };


    /**
     * Guards initialize; true only in STOPPED.
     */
    public abstract boolean canBeInitialize();

    /**
     * Guards initialized; true only in INITIALIZE.
     */
    public abstract boolean canBeInitialized();

    /**
     * Guards shutdown; true in INITIALIZE and INITIALIZED, false in STOPPED.
     */
    public abstract boolean canBeStopped();

    /**
     * Returns a fixed successor for each constant, whichever lifecycle call triggers the
     * transition.
     */
    public abstract ProjectLifeCycleState nextState();
}
