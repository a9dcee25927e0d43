/*
 * Maps string keys to chains of fixed-size Object arrays, where flag bits record which callers
 * have already taken each array. acquire returns the first array under a key that lacks the flag
 * and marks it, growing the chain when needed. For example, acquire("a",1) twice and then
 * acquire("a",2) yields node one, a new node two, then node one again. Iteration follows key
 * insertion order and walks every node of each chain.
 */
package app.activity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public class SlotMap implements Iterable<Object[]> {
	private final int slotCount;
	private final LinkedHashMap<String, SlotNode> buckets;

	public SlotMap(int size) {
		slotCount = size;
		buckets = new LinkedHashMap<>();
	}

	// Returns the slots of the first node under the key that does not carry the flag yet,
	// marking it; appends a new node to the chain when every node already carries it.
	public Object[] acquire(String key, int flag) {
		SlotNode current = buckets.get(key);
		if (current != null) {
			if ((current.flags & flag) == 0) {
				current.flags |= flag;
				return current.slots;
			} else {
				while (true) {
					SlotNode next = current.next;
					if (next == null) {
						SlotNode node = new SlotNode(slotCount, flag);
						current.next = node;
						return node.slots;
					}

					if ((next.flags & flag) == 0) {
						next.flags |= flag;
						return next.slots;
					}

					current = next;
				}
			}
		} else {
			SlotNode node = new SlotNode(slotCount, flag);
			buckets.put(key, node);
			return node.slots;
		}
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new SlotIterator(buckets.values().iterator());
	}

	private static class SlotNode {
		public int flags;
		public final Object[] slots;
		public SlotNode next;

		public SlotNode(int size, int flag) {
			next = null;
			flags = flag;
			slots = new Object[size];
		}
	}

	private static class SlotIterator implements Iterator<Object[]> {
		private final Iterator<SlotNode> source;
		private SlotNode current;

		public SlotIterator(Iterator<SlotNode> nodeIterator) {
			source = nodeIterator;
		}

		@Override
		public boolean hasNext() {
			// Finishes the current chain before moving to the next key; every bucket head is
			// non-null, so asking the source is enough.
			if (current != null && current.next != null) {
				return true;
			}

			return source.hasNext();
		}

		@Override
		public Object[] next() {
			if (current != null) {
				SlotNode node = current.next;
				if (node != null) {
					current = node;
					return node.slots;
				}
			}

			if (!source.hasNext()) {
				throw new NoSuchElementException();
			}

			current = source.next();
			return current.slots;
		}
	}
}
