package com.renrilin.manifest;

import java.util.Objects;

/**
 * The outcome of a validation step: a success with an optional payload, or a failure with the stage
 * it failed in and why.
 *
 * @param <T> the payload of a success
 */
public abstract class ValidationResult<T> {

    private ValidationResult() {
    }

    public static <T> ValidationResult<T> success() {
        return new Success<>(null);
    }

    public static <T> ValidationResult<T> success(T payload) {
        return new Success<>(payload);
    }

    /**
     * The same failure, for a result of another payload type.
     */
    public static <T> ValidationResult<T> failure(Failure<?> failure) {
        return new Failure<>(failure.getStage(), failure.reason, failure.getCause());
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String reason) {
        return new Failure<>(stage, reason, null);
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String reason, Throwable cause) {
        return new Failure<>(stage, reason, cause);
    }

    public abstract boolean isSuccess();

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * @throws IllegalStateException when this is a failure
     */
    public Success<T> asSuccess() {
        if (!isSuccess()) {
            throw new IllegalStateException("Not a success: " + this);
        }
        return (Success<T>) this;
    }

    /**
     * @throws IllegalStateException when this is a success
     */
    public Failure<T> asFailure() {
        if (isSuccess()) {
            throw new IllegalStateException("Not a failure: " + this);
        }
        return (Failure<T>) this;
    }

    public static final class Success<T> extends ValidationResult<T> {
        private final T payload;

        private Success(T payload) {
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String toString() {
            return "SUCCESS" + (payload == null ? "" : " " + payload);
        }
    }

    public static final class Failure<T> extends ValidationResult<T> {

        /**
         * Where the validation failed.
         */
        public enum Stage {
            /** the signature file is missing, unsigned or its signature does not hold */
            SIGNATURE,
            /** the signer's certificate is not trusted, expired or revoked */
            CERTIFICATE,
            /** an installed file is missing or differs from its signed digest */
            FILES,
            UNKNOWN
        }

        private final Stage stage;
        private final String reason;
        private final Throwable cause;

        private Failure(Stage stage, String reason, Throwable cause) {
            this.stage = Objects.requireNonNull(stage);
            this.reason = Objects.requireNonNull(reason);
            this.cause = cause;
        }

        public Stage getStage() {
            return stage;
        }

        /**
         * @return why, e.g. "lib/app.jar differs from its signed digest", with the cause
         */
        public String getReason() {
            return reason + (cause == null ? "" : " (" + cause + ")");
        }

        public Throwable getCause() {
            return cause;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public String toString() {
            return "FAILURE " + stage + ": " + getReason();
        }
    }
}
