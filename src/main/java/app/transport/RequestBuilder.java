/*
 * Collects request fields through chained setters; build() copies them into a RequestMessage. On
 * the first build only, it round-trips that message through MessageCodec and queues a DispatchTask
 * with the copy and the gathered flags on the dispatcher's workExecutor. Construction registers
 * with the StateMonitor and build() unregisters.
 */
package app.transport;

//Construye el registro de una petición de red
public final class RequestBuilder extends WeakRegistrant {
    /**
     * Set by the first build() even if encoding fails, so later builds return messages but queue
     * nothing.
     */
    private boolean built = false;
    /**
     * May be null; then build() queues nothing.
     */
    private RequestDispatcher executor;
    private String path;
    private String body;
    //Código del método HTTP
    private Integer methodCode;
    public Integer priority;
    public Integer retries;
    private Long offset;
    private Long length;
    private Long deadline;
    public Long ttl;
    private Long timestamp;
    private Long limit;
    /**
     * Stays -1 until setTimestamp is called; build() does not copy it into the message.
     */
    public long rawTimestamp = -1;
    private boolean dirty = false;

    private RequestBuilder(RequestDispatcher executor) {
        this(executor, StateMonitor.getInstance());
    }

    /**
     * The owner goes to the superclass before register(), which reads owner.state into mask.
     */
    private RequestBuilder(RequestDispatcher executor, StateMonitor owner) {
        super(owner);
        this.executor = executor;
        register();
    }

    /*Construye el mensaje y, solo la primera vez, entrega una copia al despachador
    junto con las banderas acumuladas*/
    public final RequestMessage build() {
        // Unregistering first stops further addFlags calls from changing mask before it is handed
        // to DispatchTask.
        unregister();
        RequestMessage request = new RequestMessage();
        // Strings get fresh copies, Longs are re-boxed and Integers are shared because they are
        // immutable; null fields stay null.
        request.path = path == null ? null : new String(path);
        request.methodCode = methodCode == null ? null : methodCode;
        request.offset = offset == null ? null : Long.valueOf(offset.longValue());
        request.length = length == null ? null : Long.valueOf(length.longValue());
        request.priority = priority == null ? null : priority;
        request.retries = retries == null ? null : retries;
        request.body = body == null ? null : new String(body);
        request.deadline = deadline == null ? null : Long.valueOf(deadline.longValue());
        request.ttl = ttl == null ? null : Long.valueOf(ttl.longValue());
        request.timestamp = timestamp == null ? null : Long.valueOf(timestamp.longValue());
        request.limit = limit == null ? null : Long.valueOf(limit.longValue());
        if (!built) {
            if (executor != null) {
                try {
                    // Encoding and then decoding gives the queued task its own message, separate
                    // from the one returned to the caller.
                    byte[] bytes = MessageCodec.toByteArray(request);
                    RequestMessage copy = new RequestMessage();
                    MessageCodec.mergeFrom(copy, bytes, bytes.length);
                    executor.workExecutor.execute(new DispatchTask(executor, copy, mask));
                } catch (InvalidMessageException ignored) {
                }
            }
            built = true;
        }
        return request;
    }

    public static RequestBuilder create(RequestDispatcher executor) {
        return new RequestBuilder(executor);
    }

    public final RequestBuilder setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public final RequestBuilder setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    //Establece la dirección de emisión de Solicitud HTTP
    public final RequestBuilder setPath(String str) {
        if (str != null) {
            // A null path keeps the earlier one; otherwise a copy is sanitized and then trimmed by
            // PathFilter.
            path = PathFilter.trim(PathFilter.sanitize(new String(str)));
        }
        return this;
    }

    public final RequestBuilder setLength(long length) {
        this.length = length;
        return this;
    }

    //Establece el format del método HTTP
    public final RequestBuilder setMethod(String str) {
        // A null name keeps the earlier code. Names are upper-cased first, so "post" gives 3, and
        // any unknown name, such as "FOO", gives 0.
        if (str != null) {
            switch (str.toUpperCase()) {
                case "GET":
                    methodCode = 1;
                    break;
                case "TRACE":
                    methodCode = 8;
                    break;
                case "HEAD":
                    methodCode = 5;
                    break;
                case "PUT":
                    methodCode = 2;
                    break;
                case "OPTIONS":
                    methodCode = 7;
                    break;
                case "DELETE":
                    methodCode = 4;
                    break;
                case "POST":
                    methodCode = 3;
                    break;
                case "PATCH":
                    methodCode = 6;
                    break;
                case "CONNECT":
                    methodCode = 9;
                    break;
                default:
                    methodCode = 0;
                    break;
            }
        }
        return this;
    }

    public final RequestBuilder setDeadline(long deadline) {
        this.deadline = deadline;
        return this;
    }

    public final RequestBuilder setBody(String str) {
        // A null body is ignored rather than clearing an earlier one.
        if (str != null) {
            body = new String(str);
        }
        return this;
    }

    public final RequestBuilder setTimestamp(long timestamp) {
        // Sets both the public primitive field and the boxed field that build() copies.
        rawTimestamp = timestamp;
        this.timestamp = timestamp;
        return this;
    }

    public final RequestBuilder setLimit(long limit) {
        this.limit = limit;
        return this;
    }
}
