package filters;

/**
 * The chats that a message can be forwarded to: the functions of the forward picker's chain
 * (ForwardSourceExpander, ForwardSourceFilter, ForwardSourceMapper) belong to one source.
 */
public final class ForwardSource {
}
