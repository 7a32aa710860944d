package io.zalnetia;

@FunctionalInterface
public interface ByteBudget {
    
    /**
     * Consumes bytes and returns the number of bytes receives as a result.
     * 
     * @param numBytes  Bytes asked to be consumed
     * 
     * @return Number of bytes actually consumed
     * 
     */
    long consumeBytes(long numBytes);
    
    
    /**
     * Unlimited budgets report false, while the token bucket reports true.
     */
    default boolean isThrottled() {
        return false;   
    }
    
    /*
     * Identity performs no limiting at all and gives you back the request bytes
     */
    ByteBudget IDENTITY = (nBytes) -> nBytes;
}
