/*
 * Builds the description of one request: reply type, optional address, parameters and an optional
 * notice handler. Each call to with, withParam, withParams and handleNotices returns a new helper
 * and leaves the receiver unchanged. Where parameters are added, the map is copied first, so a
 * partly built helper can be reused as a base. ParameterBuilder collects parameters separately for
 * use with with.
 */
package com.bridalio.messaging.client;

import com.bridalio.messaging.util.Preconditions;
import com.bridalio.messaging.util.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper<T> {

    private final InboundMessageHandlerFactory inboundMessageHandlerFactory;

    /**
     * Null when the helper is built through the two-argument constructor.
     */
    private String address;

    private TypeToken<T> expectedType;

    /**
     * Shared, not copied, between a helper and the one derived from it by handleNotices; the with
     * methods give each new helper its own map.
     */
    private Map<String, Object> parameters = new HashMap<>();

    private DeserializingNoticeHandler<?> noticeHandler;

    /*package*/ RequestHelper(InboundMessageHandlerFactory inboundMessageHandlerFactory, TypeToken<T> expectedType) {
        this.inboundMessageHandlerFactory = inboundMessageHandlerFactory;
        this.expectedType = expectedType;
    }

    /*package*/ RequestHelper(InboundMessageHandlerFactory inboundMessageHandlerFactory, String address, TypeToken<T> expectedType) {
        this.inboundMessageHandlerFactory = inboundMessageHandlerFactory;
        this.address = address;
        this.expectedType = expectedType;
    }

    private RequestHelper(InboundMessageHandlerFactory inboundMessageHandlerFactory, String address, TypeToken<T> expectedType, Map<String, Object> parameters) {
        this.inboundMessageHandlerFactory = inboundMessageHandlerFactory;
        this.address = address;
        this.expectedType = expectedType;
        this.parameters = parameters;
    }

    private RequestHelper(InboundMessageHandlerFactory inboundMessageHandlerFactory, String address, TypeToken<T> expectedType, Map<String, Object> parameters, DeserializingNoticeHandler<?> noticeHandler) {
        this.inboundMessageHandlerFactory = inboundMessageHandlerFactory;
        this.address = address;
        this.expectedType = expectedType;
        this.parameters = parameters;
        this.noticeHandler = noticeHandler;
    }

    public RequestHelper<T> with(ParameterBuilder parameterBuilder) {
        Preconditions.checkArgument(parameterBuilder != null, "'parameterBuilder' cannot be null");
        // Replaces all earlier parameters with a copy of the builder's map rather than merging
        // them, so later changes to the builder do not show through.
        return new RequestHelper<>(inboundMessageHandlerFactory, address, expectedType, new HashMap<>(parameterBuilder.build()), noticeHandler);
    }

    public RequestHelper<T> withParam(String name, Object value) {
        Preconditions.checkArgument(name != null, "'name' cannot be null");
        // Copied so the receiver's map stays as it was; a name already present is overwritten, and
        // null values are kept.
        Map<String, Object> params = new HashMap<>(parameters);
        params.put(name, value);
        return new RequestHelper<>(inboundMessageHandlerFactory, address, expectedType, params, noticeHandler);
    }

    public RequestHelper<T> withParams(String name1, Object value1, String name2, Object value2) {
        Preconditions.checkArgument(name1 != null, "'name1' cannot be null");
        Preconditions.checkArgument(name2 != null, "'name2' cannot be null");
        HashMap<String, Object> params = new HashMap<>(parameters);
        params.put(name1, value1);
        // If name2 equals name1, value2 wins, since it is put last.
        params.put(name2, value2);
        return new RequestHelper<>(inboundMessageHandlerFactory, address, expectedType, params, noticeHandler);
    }

    public <N> RequestHelper<T> handleNotices(Class<N> expectedType, NoticeHandler<N> handler) {
        Preconditions.checkArgument(expectedType != null, "'expectedType' cannot be null");
        Preconditions.checkArgument(handler != null, "'handler' cannot be null");
        // The method's expectedType shadows the field. The reply type comes from
        // this.expectedType, while the notice type goes to the factory together with the handler.
        return new RequestHelper<>(inboundMessageHandlerFactory, address, this.expectedType, parameters, inboundMessageHandlerFactory.newNoticeHandler(handler, expectedType));
    }

    public static class ParameterBuilder {
        private final Map<String, Object> params = new HashMap<>();
        
        public static ParameterBuilder params() {
            return new ParameterBuilder();
        }

        public ParameterBuilder param(String name, Object value) {
            Preconditions.checkArgument(name != null, "'name' cannot be null");
            params.put(name, value);
            return this;
        }

        /**
         * Package-private, and it returns the builder's own map rather than a copy.
         */
        Map<String, Object> build() {
            return params;
        }
    }

    public String getAddress() {
        return address;
    }

    public TypeToken<T> getExpectedType() {
        return expectedType;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public DeserializingNoticeHandler<?> getNoticeHandler() {
        return noticeHandler;
    }
}
